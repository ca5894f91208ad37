/*
 * Checks for root by running su with a short script, and stores a definite answer as a marker line
 * in a small text file in the app's files directory. check starts a daemon worker that calls
 * probe, saves a granted or denied result through saveRoot, and then posts the result to the UI
 * thread. An unknown result is still delivered but is not stored. isRootSaved and saveRoot hold
 * FILE_LOCK around their reads, so a read-modify-write in saveRoot is not interleaved with another
 * caller. writeLines writes a temporary file and renames it over the target.
 */
package com.talvovio.multibooter;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Persisted root-access probe. The result of a <code>su</code> probe is
 * cached in {@link #STATE_FILE}.
 *
 * Reads and writes of the state file are serialised on an internal lock and
 * the file is written through a temporary file that is then renamed.
 */
final class RootHelper {

    /** Name of the state file inside the app's files directory. */
    static final String STATE_FILE = "restored-data";

    /** Marker line inside {@link #STATE_FILE}; presence means "root granted". */
    static final String FLAG_ROOT_GRANTED = "root-granted=true";

    /**
     * These values, and RESULT_UNKNOWN, are the ones passed to Callback.onRootChecked.
     */
    static final int RESULT_DENIED = 0;
    static final int RESULT_GRANTED = 1;
    /** The probe could not complete (e.g. the <code>su</code> prompt timed out). */
    static final int RESULT_UNKNOWN = -1;

    /** How long we're willing to keep an interactive <code>su</code> prompt open. */
    private static final long SU_TIMEOUT_SECONDS = 25L;

    /** Serialises all access to {@link #STATE_FILE}. */
    private static final Object FILE_LOCK = new Object();

    private RootHelper() {
    }

    interface Callback {
        /** Invoked on the main thread once a probe result is known. */
        void onRootChecked(int result);
    }

    /** Whether a previous successful probe is remembered. */
    static boolean isRootSaved(Context context) {
        synchronized (FILE_LOCK) {
            // readLines returns an empty list when the file is missing or could not be read, so
            // both cases report no saved root.
            return readLines(context).contains(FLAG_ROOT_GRANTED);
        }
    }

    /**
     * Remember a probe result. A granted probe writes the marker; a denied
     * probe removes every marker. The file is only rewritten when the stored
     * state changes.
     */
    static void saveRoot(Context context, boolean granted) {
        synchronized (FILE_LOCK) {
            final List<String> lines = readLines(context);
            boolean changed = false;
            if (granted) {
                if (!lines.contains(FLAG_ROOT_GRANTED)) {
                    lines.add(FLAG_ROOT_GRANTED);
                    changed = true;
                }
            } else {
                // List.remove drops only the first match per call, so the loop repeats until every
                // copy is gone; a file holding the marker twice takes two passes, and changed
                // becomes true.
                while (lines.remove(FLAG_ROOT_GRANTED)) {
                    changed = true;
                }
            }
            // When the stored state already matches, the file is left as it is and is not
            // rewritten.
            if (changed) {
                writeLines(context, lines);
            }
        }
    }

    /**
     * Run the <code>su</code> probe on a background thread and deliver the
     * tri-state result to {@code callback} on the main thread. Definite
     * results are persisted from the worker thread before the callback
     * fires; unknown results leave the file untouched.
     */
    static void check(Activity activity, final Callback callback) {
        // The worker does its file access through the application context.
        final Context appContext = activity.getApplicationContext();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = probe();
                if (result == RESULT_GRANTED) {
                    saveRoot(appContext, true);
                } else if (result == RESULT_DENIED) {
                    saveRoot(appContext, false);
                }
                // The result is saved before this check, so a null callback still updates the
                // file.
                if (callback == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped, not delivered, when the activity is finishing by
                        // the time the UI thread runs this.
                        if (activity.isFinishing()) {
                            return;
                        }
                        callback.onRootChecked(result);
                    }
                });
            }
        }, "RootCheck");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Blocking <code>su</code> probe. Never call from the UI thread, the
     * interactive prompt may wait for a human.
     *
     * @return {@link #RESULT_GRANTED}, {@link #RESULT_DENIED} or
     *         {@link #RESULT_UNKNOWN} if the probe could not complete
     */
    static int probe() {
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder("su");
            builder.redirectErrorStream(true);
            process = builder.start();
            OutputStream out = process.getOutputStream();
            // The su shell reads id and then exit from stdin; closing the stream ends its input.
            out.write("id\nexit\n".getBytes("UTF-8"));
            out.flush();
            out.close();
            // If the shell is still running after the timeout, the result is unknown, and the
            // finally block destroys the process.
            if (!process.waitFor(SU_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return RESULT_UNKNOWN;
            }
            String output = readAll(process.getInputStream());
            // Both a zero exit code and "uid=0" in the merged output are needed, so a shell that
            // exits cleanly without root counts as denied.
            boolean granted = process.exitValue() == 0 && output.contains("uid=0");
            return granted ? RESULT_GRANTED : RESULT_DENIED;
        } catch (IOException probeFailure) {
            return RESULT_DENIED;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return RESULT_UNKNOWN;
        } catch (RuntimeException probeFailure) {
            return RESULT_UNKNOWN;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** Reads the stream as UTF-8, stopping once about 4 KiB have been collected. */
    static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        int read;
        // The size is checked only after each read, so the last chunk can push the total past 4096
        // bytes, to at most 4351. A read that returns 0 or -1 also ends the loop.
        while ((read = input.read(chunk)) > 0 && buffer.size() < 4096) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }

    private static List<String> readLines(Context context) {
        List<String> lines = new ArrayList<String>();
        File file = new File(context.getFilesDir(), STATE_FILE);
        if (!file.exists()) {
            return lines;
        }
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            String content = readAll(input);
            // Each line is trimmed and blank lines are dropped, so a trailing newline or a
            // carriage return does not stop an exact match on FLAG_ROOT_GRANTED.
            String[] parts = content.split("\n");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.length() > 0) {
                    lines.add(trimmed);
                }
            }
        } catch (IOException readFailure) {
            readFailure.printStackTrace();
        } finally {
            closeQuietly(input);
        }
        return lines;
    }

    private static void writeLines(Context context, List<String> lines) {
        File directory = context.getFilesDir();
        File target = new File(directory, STATE_FILE);
        File temp = new File(directory, STATE_FILE + ".tmp");
        StringBuilder content = new StringBuilder();
        for (String line : lines) {
            content.append(line).append('\n');
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(temp);
            output.write(content.toString().getBytes("UTF-8"));
            output.flush();
            output.close();
            // The stream is closed before the rename. If the rename fails, the temporary file is
            // deleted and the existing state file stays as it was.
            if (!temp.renameTo(target)) {
                temp.delete();
            }
        } catch (IOException writeFailure) {
            writeFailure.printStackTrace();
            temp.delete();
        } finally {
            // This closes the stream only when the write threw first. On success the stream is
            // already closed, and closing it again does nothing.
            closeQuietly(output);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing useful to do with a close failure here.
            }
        }
    }
}
