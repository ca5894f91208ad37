/*
 * Lists the disk image files kept in one app folder, creates new ones, and shares, stops sharing
 * or deletes them through UsbGadget and ModeService calls. build() throws away and rebuilds the
 * whole screen each time it runs: it reads the current gadget session, the ".img" files in
 * directory and the free space. Each action that changes state ends by calling build() again on
 * the UI thread. Creating, sharing and stopping run on daemon worker threads that post their
 * results back with runOnUiThread. Creation is cancelled through a shared flag that
 * VirtualDisk.create reads through Progress.cancelled().
 */
package com.talvovio.multibooter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.multibooter.settings.SettingsUi;
import com.talvovio.multibooter.settings.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Create virtual USB flash drives: ordinary image files that the phone itself shares with a PC
 * as a USB drive (via the gadget, ConfigFS). The user copies ISO files to the drive from the PC
 * and boots from it.
 */
public class VirtualUsbActivity extends BaseActivity {

    /**
     * Bytes in one GiB, 1,073,741,824, kept as a long so products such as 128 * GIB =
     * 137,438,953,472 do not overflow int.
     */
    private static final long GIB = 1024L * 1024 * 1024;

    /** Selectable sizes. The file takes no more space than the data actually copied to it. */
    private static final long[] SIZES_GIB = {1, 2, 4, 8, 16, 32, 64, 128};

    /**
     * Set once in onCreate from driveDirectory(); listing, free space and new image names all
     * resolve against it.
     */
    private File directory;
    /**
     * Root view of the last build(); stays null until build() has run once, which onResume checks.
     */
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before build(), because build() lists this folder and queries its free
        // space.
        directory = driveDirectory(this);
        build();
    }

    @Override
    protected void onResume() {
        // After the first build, every resume redraws the screen, so both the file list and the
        // sharing state are read again.
        super.onResume();
        // Re-read the shared session.
        if (scroll != null) build();
    }

    /** Where the drives are stored: the app's own external files directory, or internal storage as a fallback. */
    static File driveDirectory(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // folder with the same subfolder name is used instead.
        File dir = context.getExternalFilesDir("virtual-usb");
        if (dir == null) dir = new File(context.getFilesDir(), "virtual-usb");
        // The result of mkdirs is not checked; if the folder is still missing, listFiles returns
        // null, and build() handles that as an empty list.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    @Override
    public void onThemeChanged() {
        super.onThemeChanged();
        // Palette colours are read only inside build(), so a theme change needs a full rebuild to
        // apply.
        build();
    }

    // ---- UI ----

    private void build() {
        SettingsUi ui = new SettingsUi(this);
        ThemeManager.Palette p = ui.palette();

        // A fresh view tree is made on every call and replaces the previous one through
        // setContentView at the end.
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(p.bg);
        scroll.setFillViewport(true);
        scroll.setTag(ThemeManager.SKIP_TAG);    // opt out of automatic theming

        LinearLayout col = ui.column();
        col.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24));
        scroll.addView(col);

        ui.title(col, "Virtual USB drive",
                "Your phone acts as a USB flash drive on a PC. The drive is a file on this phone.");

        LinearLayout info = ui.card(col);
        ui.info(info, "How it works",
                "Create a drive with Ventoy (copy ISO files to it from the PC and boot from it) "
                        + "or as an empty exFAT drive. Then share it. Requires root and kernel "
                        + "ConfigFS support, like USB Gadget.");

        // Is the drive being shared right now?
        UsbGadget.SessionInfo session = UsbGadget.getSession(this);
        // An empty string stands for "nothing shared", so the absolute path comparison below can
        // never match a real file.
        final String activeImage = (session != null && session.active) ? session.imagePath : "";
        if (activeImage.length() > 0) {
            LinearLayout active = ui.card(col);
            ui.info(active, "Sharing now",
                    new File(activeImage).getName() + (session.readOnly ? " (read-only)" : " (read-write)"));
            ui.actionRow(active, "Stop sharing", "Eject the drive on the PC first.",
                    new Runnable() { public void run() { stopSharing(); } });
        }

        ui.section(col, "Your virtual drives");
        // listFiles returns null when the folder cannot be read, so both the sort and the loop
        // check for null first.
        final File[] drives = directory.listFiles();
        // Sorts by name ignoring case, so "Backup.img" comes before "data.img".
        if (drives != null) Arrays.sort(drives, new Comparator<File>() {
            public int compare(File a, File b) { return a.getName().compareToIgnoreCase(b.getName()); }
        });
        LinearLayout list = ui.card(col);
        boolean any = false;
        if (drives != null) {
            for (final File drive : drives) {
                // endsWith is case sensitive, so only names ending in lowercase ".img" are shown;
                // "disk.IMG" and any other files are skipped.
                if (!drive.getName().endsWith(".img")) continue;
                any = true;
                // Marks the row whose absolute path equals the session's image path.
                final boolean shared = drive.getAbsolutePath().equals(activeImage);
                ui.actionRow(list, drive.getName(),
                        UsbAnalyzer.format(drive.length()) + (shared ? "  •  shared now" : ""),
                        new Runnable() { public void run() { driveMenu(drive); } });
            }
        }
        // any stays false both for an empty folder and for a folder that has no ".img" files.
        if (!any) ui.info(list, "No virtual drives yet", "Create one below.");

        LinearLayout create = ui.card(col);
        ui.actionRow(create, "Create a new virtual drive",
                "Free space on the phone: " + UsbAnalyzer.format(freeBytes()),
                new Runnable() { public void run() { createDialog(); } });

        setContentView(scroll);
    }

    /**
     * Returns the bytes free on the volume that holds directory, or -1 when StatFs throws; that -1
     * is passed to UsbAnalyzer.format unchanged.
     */
    private long freeBytes() {
        try {
            return new StatFs(directory.getAbsolutePath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- Create ----

    private void createDialog() {
        SettingsUi ui = new SettingsUi(this);

        LinearLayout form = ui.column();
        form.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);

        final EditText name = new EditText(this);
        name.setHint("Name");
        name.setText("virtual-usb");
        name.setSingleLine(true);
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        form.addView(name);

        TextView sizeLabel = new TextView(this);
        sizeLabel.setText("Size");
        sizeLabel.setPadding(0, ui.dp(12), 0, 0);
        form.addView(sizeLabel);
        final Spinner size = new Spinner(this);
        String[] labels = new String[SIZES_GIB.length];
        for (int i = 0; i < labels.length; i++) labels[i] = SIZES_GIB[i] + " GiB";
        size.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // Position 2 of SIZES_GIB is 4, so the spinner opens on 4 GiB.
        size.setSelection(2);   // default 4 GiB
        form.addView(size);

        TextView kindLabel = new TextView(this);
        kindLabel.setText("Content");
        kindLabel.setPadding(0, ui.dp(12), 0, 0);
        form.addView(kindLabel);
        final RadioGroup kind = new RadioGroup(this);
        final VirtualDisk.Kind[] kinds = VirtualDisk.Kind.values();
        for (int i = 0; i < kinds.length; i++) {
            RadioButton radio = new RadioButton(this);
            // Button IDs are 1000 plus the index into kinds, so subtracting 1000 from the checked
            // ID gives the index back; check(1000) selects the first kind.
            radio.setId(1000 + i);
            radio.setText(kinds[i].label);
            kind.addView(radio);
        }
        kind.check(1000);
        form.addView(kind);

        TextView note = new TextView(this);
        note.setTextSize(12);
        note.setPadding(0, ui.dp(8), 0, 0);
        note.setText("The file only takes space as data is copied to the drive. "
                + "Ventoy needs at least 512 MiB.");
        form.addView(note);

        ScrollView holder = new ScrollView(this);
        holder.addView(form, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this)
                .setTitle("New virtual drive")
                .setView(holder)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getCheckedRadioButtonId returns -1 when nothing is checked, giving -1001
                        // here; Math.max below clamps that to index 0.
                        int checked = kind.getCheckedRadioButtonId() - 1000;
                        // The size is multiplied out to bytes here; for example, the default
                        // position 2 gives 4 * GIB = 4,294,967,296.
                        startCreate(name.getText().toString(),
                                SIZES_GIB[size.getSelectedItemPosition()] * GIB,
                                kinds[Math.max(0, checked)]);
                    }
                })
                .show();
    }

    /**
     * Example name cleanup: " My:ISOs.img " is trimmed, loses ":" to become "MyISOs.img", and
     * loses the trailing ".img" to become "MyISOs". It is then saved
     * as "MyISOs.img", or as "MyISOs-2.img", "MyISOs-3.img" and so on when earlier names already
     * exist.
     */
    private void startCreate(String name, long bytes, VirtualDisk.Kind kind) {
        // Build a safe file name; never overwrite an existing drive.
        String base = name.trim().replaceAll("[^A-Za-z0-9 _.-]", "").replaceAll("\\.img$", "");
        // When every character is removed, for example for a name of only symbols, the default
        // name is used.
        if (base.length() == 0) base = "virtual-usb";
        File target = new File(directory, base + ".img");
        for (int i = 2; target.exists(); i++) target = new File(directory, base + "-" + i + ".img");
        final File image = target;

        // A one-element array lets the Cancel listener, on the UI thread, and the worker's
        // cancelled() share one mutable flag.
        final boolean[] cancelled = {false};
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        final TextView status = new TextView(this);
        status.setText("Starting...");
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(48, 24, 48, 0);
        panel.addView(bar);
        panel.addView(status);

        // setCancelable(false) blocks the back key and taps outside the dialog, so the Cancel
        // button is the only way to set the flag. The worker still dismisses the dialog when it
        // finishes.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Creating " + image.getName())
                .setView(panel)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { cancelled[0] = true; }
                })
                .show();

        // Lets VirtualDisk open files from the app's assets without holding a Context.
        final VirtualDisk.Assets assets = new VirtualDisk.Assets() {
            @Override public InputStream open(String assetName) throws IOException {
                return getAssets().open(assetName);
            }
        };

        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                String error = "";
                try {
                    // onProgress is called on the worker thread, so the bar and text updates are
                    // posted to the UI thread.
                    VirtualDisk.create(image, bytes, kind, assets, new VirtualDisk.Progress() {
                        @Override public void onProgress(final int percent, final String message) {
                            runOnUiThread(new Runnable() {
                                public void run() { bar.setProgress(percent); status.setText(message); }
                            });
                        }
                        @Override public boolean cancelled() { return cancelled[0]; }
                    });
                } catch (IOException e) {
                    // String.valueOf turns a null message into "null", so the error stays
                    // non-empty and is still reported as a failure.
                    error = String.valueOf(e.getMessage());
                } catch (RuntimeException e) {
                    error = "Unexpected error: " + e.getMessage();
                }
                // Logs the outcome once per attempt, whether it succeeded, failed or was
                // cancelled.
                DebugLog.i(DebugLog.Module.GADGET, "Virtual drive " + kind + " " + bytes + " bytes: "
                        + (error.length() == 0 ? "created" : error));
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The dialog is dismissed before the isFinishing check, so it is closed
                        // even when the activity is finishing.
                        dialog.dismiss();
                        if (isFinishing()) return;
                        if (message.length() > 0) Toast.makeText(VirtualUsbActivity.this, message, Toast.LENGTH_LONG).show();
                        build();
                    }
                });
            }
        }, "VirtualDisk");
        // Daemon threads do not keep the process alive when it exits.
        worker.setDaemon(true);
        worker.start();
    }

    // ---- Actions on a drive ----

    private void driveMenu(final File image) {
        // Reads the session again at tap time instead of using the value build() saw, so the menu
        // matches the current state.
        UsbGadget.SessionInfo session = UsbGadget.getSession(this);
        final boolean shared = session != null && session.active
                && image.getAbsolutePath().equals(session.imagePath);
        // For a shared drive the menu offers only "Stop sharing", so it cannot be deleted from
        // here. Otherwise, which 0, 1 and 2 map to read-write, read-only and delete.
        String[] items = shared ? new String[] { "Stop sharing" }
                : new String[] { "Share with a PC (read-write)", "Share with a PC (read-only)", "Delete" };
        new AlertDialog.Builder(this)
                .setTitle(image.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (shared) { stopSharing(); return; }
                        if (which == 0) share(image, false);
                        else if (which == 1) share(image, true);
                        else confirmDelete(image);
                    }
                })
                .show();
    }

    private void share(final File image, final boolean readOnly) {
        // When UsbGadget reports a saved active session, nothing is started; the user is offered
        // the GadgetActivity screen instead.
        if (UsbGadget.hasSavedActiveSession(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("USB Gadget is busy")
                    .setMessage("Another USB Gadget session is running. Stop it first, then share the virtual drive.")
                    .setNegativeButton("Close", null)
                    .setPositiveButton("Open USB Gadget", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            startActivity(new Intent(VirtualUsbActivity.this, GadgetActivity.class));
                        }
                    })
                    .show();
            return;
        }
        // The application context is passed to the worker and to ModeService, so they do not hold
        // this activity.
        final Context app = getApplicationContext();
        // begin runs before the worker starts. The worker then calls either progress or end for
        // the same mode, depending on whether enabling succeeded.
        ModeService.begin(app, ModeService.MODE_GADGET, "Sharing " + image.getName() + "...",
                GadgetActivity.stopHook(app));
        Toast.makeText(this, "Starting...", Toast.LENGTH_SHORT).show();
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = UsbGadget.enableMassStorage(app, image.getAbsolutePath(), false, readOnly);
                // The last error is read straight after the call so that it belongs to this
                // attempt. An empty error is replaced with a generic message only for
                // ModeService.end.
                String error = UsbGadget.getLastError();
                if (ok) ModeService.progress(app, ModeService.MODE_GADGET, -1,
                        "Sharing " + image.getName() + (readOnly ? " (read-only)" : " (read-write)"));
                else ModeService.end(app, ModeService.MODE_GADGET, false,
                        error.length() == 0 ? "Could not share the virtual drive." : error);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // ModeService has already been updated at this point, so when the activity
                        // is finishing, only the screen refresh and the dialog are skipped.
                        if (isFinishing()) return;
                        build();
                        new AlertDialog.Builder(VirtualUsbActivity.this)
                                .setTitle(ok ? "Sharing" : "Could not share")
                                .setMessage(ok
                                        ? "Connect the phone to a PC with a USB cable. The virtual drive "
                                        + "appears as a USB flash drive.\n\nDo not use this image on the phone "
                                        + "while it is shared. Eject the drive on the PC before you stop sharing."
                                        : error)
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }
        }, "VirtualShare");
        worker.setDaemon(true);
        worker.start();
    }

    private void stopSharing() {
        final Context app = getApplicationContext();
        Toast.makeText(this, "Stopping...", Toast.LENGTH_SHORT).show();
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                // ModeService.end is called only when disabling succeeds. On failure, the toast
                // below shows the error and the ModeService state is left as it was.
                boolean ok = UsbGadget.disableMassStorage(app);
                String error = UsbGadget.getLastError();
                if (ok) ModeService.end(app, ModeService.MODE_GADGET, true, "USB Gadget disabled.");
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (isFinishing()) return;
                        if (!ok) Toast.makeText(VirtualUsbActivity.this, "Could not stop: " + error,
                                Toast.LENGTH_LONG).show();
                        build();
                    }
                });
            }
        }, "VirtualStop");
        worker.setDaemon(true);
        worker.start();
    }

    private void confirmDelete(final File image) {
        new AlertDialog.Builder(this)
                .setTitle("Delete " + image.getName() + "?")
                .setMessage("Everything on this virtual drive is deleted. This cannot be undone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // File.delete returns false on failure rather than throwing. The screen is
                        // rebuilt in both cases, so the list shows what is actually on disk.
                        if (!image.delete()) Toast.makeText(VirtualUsbActivity.this,
                                "Could not delete the file.", Toast.LENGTH_LONG).show();
                        build();
                    }
                })
                .show();
    }
}
