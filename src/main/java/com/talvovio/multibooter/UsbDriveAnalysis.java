/*
 * Runs UsbAnalyzer against a USB drive from an activity and shows the report. A non-cancelable
 * progress dialog appears first, then a daemon thread checks permission, opens the drive through
 * UsbVentoy and adapts its block reads and a cancel flag to UsbAnalyzer's Device and Control. The
 * device is closed before the worker hands either the report or an error message back to the UI
 * thread, which dismisses the progress dialog and shows the text in a scrollable monospace dialog.
 */
package com.talvovio.multibooter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog wrapper around {@link UsbAnalyzer}: opens the device, runs the
 * analysis on a worker thread and shows the result.
 */
public final class UsbDriveAnalysis {
    private UsbDriveAnalysis() {
    }

    public static void run(final Activity activity, final UsbDevice device) {
        if (device == null) {
            return;
        }
        // The button listener sets the flag on the UI thread and the worker's Control reads it, so
        // it is atomic to be seen across the two threads.
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Analyzing drive")
                .setMessage("Reading the partition table...")
                .setCancelable(false)
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Analysis stops at the next per-partition check or inside ExFatReader,
                        // and the partial report is still shown.
                        cancelled.set(true);
                    }
                })
                .show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element holders carry results into the UI runnable; a null report means
                // output holds the message to show.
                final String[] output = new String[1];
                final UsbAnalyzer.Report[] result = new UsbAnalyzer.Report[1];

                UsbVentoy usb = new UsbVentoy(activity.getApplicationContext());
                if (!usb.hasPermission(device)) {
                    output[0] = "USB permission is not granted.";
                } else if (usb.open(device) != 0) {
                    output[0] = "Could not open the USB drive: " + usb.getLastError();
                } else {
                    try {
                        result[0] = analyze(activity, usb, progress, cancelled);
                    } finally {
                        // Closing in finally releases the device even if analysis throws a runtime
                        // exception.
                        usb.close();
                    }
                    output[0] = "";
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // No result dialog is shown for an activity that is already finishing.
                        if (activity.isFinishing()) {
                            return;
                        }
                        String text = result[0] != null ? UsbAnalyzer.describe(result[0], 60) : output[0];
                        show(activity, text);
                    }
                });
            }
        }, "UsbAnalysis");
        // A daemon thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    private static UsbAnalyzer.Report analyze(final Activity activity,
                                              final UsbVentoy usb,
                                              final AlertDialog progress,
                                              final AtomicBoolean cancelled) {
        // The cast to long keeps the block count times block size from overflowing int on large
        // drives.
        final int blockSize = usb.getBlockSize();
        final long size = usb.getBlockCount() * (long) blockSize;
        return UsbAnalyzer.analyze(new UsbAnalyzer.Device() {
            @Override
            public byte[] read(long offset, int length) throws IOException {
                // UsbVentoy reads whole blocks only; UsbAnalyzer.readAligned keeps offsets
                // aligned, and this IOException ends up in report.error.
                if (offset % blockSize != 0 || length % blockSize != 0) {
                    throw new IOException("Unaligned read.");
                }
                // Takes a starting block index and block count; null signals failure, with the
                // reason in getLastError.
                byte[] data = usb.readData(offset / blockSize, length / blockSize);
                if (data == null) {
                    throw new IOException(usb.getLastError());
                }
                return data;
            }

            @Override
            public long sizeBytes() {
                return size;
            }

            @Override
            public int sectorSize() {
                return blockSize;
            }
        }, new ExFatReader.Options(), new UsbAnalyzer.Control() {
            @Override
            public boolean cancelled() {
                return cancelled.get();
            }

            @Override
            public void onProgress(final String folder) {
                // Progress is reported from the worker thread, so the message update is posted to
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setMessage("Scanning " + folder);
                    }
                });
            }
        });
    }

    private static void show(Activity activity, String text) {
        ScrollView scroll = new ScrollView(activity);
        TextView message = new TextView(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        message.setText(text);
        message.setTextSize(12f);
        message.setTypeface(Typeface.MONOSPACE);
        message.setTextIsSelectable(true);
        // Padding is 16 dp horizontally and 8 dp vertically converted to pixels, e.g. 32 and 16 px
        // at density 2.
        int pad = (int) (16 * density);
        int vertical = (int) (8 * density);
        message.setPadding(pad, vertical, pad, vertical);
        scroll.addView(message);

        new AlertDialog.Builder(activity)
                .setTitle("Drive analysis")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .show();
    }
}
