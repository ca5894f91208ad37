/*
 * Keeps a lock-guarded static registry of running modes. Worker code updates it through begin,
 * progress, end and requestStop from any thread, and the service instance, once created, turns the
 * registry into notifications on the main thread. Each change posts a render when a service
 * exists; begin instead starts the service when none exists or the last one is stopping, and every
 * start command renders.
 * render copies the states under the lock, puts the first-registered mode in the foreground, posts
 * the others separately, cancels notifications of modes that left, and stops the service once the
 * registry is empty. Results of ended modes stay in a second map for screens to read.
 */
package com.talvovio.multibooter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.talvovio.multibooter.settings.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide host for the long-running modes (ISO write, Ventoy install,
 * TFTP, Gadget, FunctionFS). It turns each mode's progress into a notification
 * with a Stop button and keeps the service in the foreground while any mode
 * is registered.
 *
 * Each mode registers a State; there is at most one per mode. Stopping runs
 * the mode's registered hook on a background thread; the service only renders
 * the state change.
 */
public final class ModeService extends Service {

    /** Mode ids. */
    static final int MODE_ISO = 1;
    /**
     * activityOf and titleOf map any id other than 1 to 4 to the TFTP screen and title, and typeOf
     * gives special use to every id except ISO and Ventoy.
     */
    static final int MODE_VENTOY = 2;
    static final int MODE_GADGET = 3;
    static final int MODE_FUNCTIONFS = 4;
    static final int MODE_TFTP = 5;

    private static final String TAG = "ModeService";
    /**
     * Channel for progress and placeholder notifications, created at low importance in
     * createChannel.
     */
    private static final String CHANNEL_ID = "multibooter_modes";
    /**
     * ACTION_STOP carries the mode in EXTRA_MODE and is sent by each notification's Stop button;
     * ACTION_SYNC needs no handling because every start command renders.
     */
    private static final String ACTION_STOP = "com.talvovio.multibooter.action.STOP";
    private static final String ACTION_SYNC = "com.talvovio.multibooter.action.SYNC";
    private static final String EXTRA_MODE = "mode";
    /** Base of the progress notification ids; each mode adds its id. */
    private static final int NOTIFICATION_BASE = 1000;

    /** Foreground-service types. */
    private static final int TYPE_CONNECTED_DEVICE =
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    /**
     * Both types are single-bit flags (16 is bit 4, 1073741824 is bit 30), so render can OR
     * several modes' types into one mask; ISO plus TFTP gives 1073741840.
     */
    private static final int TYPE_SPECIAL_USE = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;

    /** The process-wide registry of running modes, insertion-ordered. */
    private static final Map<Integer, State> STATES = new LinkedHashMap<>();

    /** Final results, retained after a mode ends so a re-opened screen can show
     *  them. Guarded by STATES. */
    private static final Map<Integer, Result> RESULTS = new HashMap<>();

    /** Completion/error notifications. One channel per importance level; the
     *  "notify.vibrate" setting selects which to post to. */
    private static final String RESULT_CHANNEL_ID = "multibooter_results";
    /**
     * postResult picks one of these by the notify.vibrate setting; result ids are
     * RESULT_NOTIFICATION_BASE plus the mode, so Ventoy's result is 2002 and stays apart from its
     * progress id 1002.
     */
    private static final String RESULT_VIBRATE_CHANNEL_ID = "multibooter_results_vibrate";
    private static final int RESULT_NOTIFICATION_BASE = 2000;

    /**
     * Set in onCreate and cleared, under the STATES lock, when render stops the service, and in
     * onDestroy; the static methods read it once into a local and skip rendering when it is null,
     * and the next render picks up whatever the registry then holds.
     */
    private static volatile ModeService instance;

    /**
     * Runs render on the main thread, where the lifecycle callbacks also call it, so posted and
     * foregroundMode are only touched from that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The progress notifications we are currently showing. */
    private final Set<Integer> posted = new HashSet<>();

    /** The mode we last entered the foreground for, or -1. */
    private int foregroundMode = -1;

    // ---------------------------------------------------------------------
    // Public API.
    // ---------------------------------------------------------------------

    /**
     * Register a running mode and start the service if needed. Safe to call
     * repeatedly; a mode already registered is reset with the new text and hook.
     */
    static void begin(Context context, int mode, String text, StopHook hook) {
        // Using the application context keeps the caller's activity out of the Toast runnable and
        // the service intent.
        Context app = context.getApplicationContext();
        DebugLog.init(app);
        DebugLog.i(DebugLog.Module.JAVA, "Mode started: " + titleOf(mode) + " - " + text);
        ModeService service;
        synchronized (STATES) {
            // A new State is put only when the mode is absent, so a re-begun mode keeps its place
            // in the insertion order and, if it was first, the foreground slot.
            State state = STATES.get(mode);
            if (state == null) {
                state = new State(mode);
                STATES.put(mode, state);
            }
            state.text = text == null ? "" : text;
            // Progress goes back to indeterminate and any earlier Stop is cleared, so the new run
            // gets a Stop button again.
            state.percent = -1;
            state.stopping = false;
            state.hook = hook;
            // A finished run's result no longer applies to the run starting now.
            RESULTS.remove(mode);
            // Read under the lock, so a service that render is stopping is never taken as live.
            service = instance;
        }
        warnIfNotificationsOff(app);
        // With a live service only a render is queued; otherwise the service is started and its
        // onStartCommand renders the state registered above.
        if (service != null) {
            service.requestRender();
        } else {
            Intent intent = new Intent(app, ModeService.class);
            intent.setAction(ACTION_SYNC);
            try {
                // A failed start is only logged; the mode stays registered and is shown by the
                // next service that starts and renders.
                app.startForegroundService(intent);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not start the foreground service.", e);
            }
        }
    }

    /**
     * Progress and the Stop button are shown only through notifications, and
     * notifications the system has disabled are never shown. Tell the user
     * once.
     */
    private static boolean sWarnedNotificationsOff = false;

    /**
     * The flag limits the Toast to at most once per process, and it is shown only when the manager
     * reports notifications disabled.
     */
    private static void warnIfNotificationsOff(final Context app) {
        if (sWarnedNotificationsOff) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.areNotificationsEnabled()) return;
        sWarnedNotificationsOff = true;
        // Posting to the main looper shows the Toast from the main thread whichever thread called
        // begin.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app,
                        "Notifications are off. The mode keeps running in the background, "
                        + "but progress and the Stop button will not be shown.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Renders triggered by progress updates are limited to one per
     * PROGRESS_MIN_INTERVAL_MS; 100% always renders at once.
     */
    private static final long PROGRESS_MIN_INTERVAL_MS = 500;
    /**
     * Shared by all modes, so one mode's progress render also throttles the others; read and
     * written only under the STATES lock.
     */
    private static long sLastProgressRender = 0;

    /** Update a mode's status line; {@code percent} is 0..100, or negative for
     *  "unknown" (an indeterminate bar). */
    static void progress(Context context, int mode, int percent, String text) {
        long now = SystemClock.elapsedRealtime();
        synchronized (STATES) {
            State state = STATES.get(mode);
            // Progress for an unregistered mode, such as one that already ended, is dropped.
            if (state == null) return;
            if (text != null) state.text = text;
            // Negatives collapse to -1 and values above 100 clamp to 100, e.g. -5 becomes -1 and
            // 150 becomes 100.
            int p = percent < 0 ? -1 : Math.min(100, percent);
            state.percent = p;
            // The state is stored even when the render is skipped, so the next render or snapshot
            // sees it; e.g. after a render at 1000 ms, 40% at 1300 ms is stored unrendered, while
            // 100% at 1300 ms renders.
            if (now - sLastProgressRender < PROGRESS_MIN_INTERVAL_MS && p < 100) {
                return;
            }
            sLastProgressRender = now;
        }
        ModeService service = instance;
        if (service != null) service.requestRender();
    }

    /** End a mode and record its result. */
    static void end(Context context, int mode, boolean success, String message) {
        Context app = context.getApplicationContext();
        DebugLog.init(app);
        DebugLog.log(success ? DebugLog.INFO : DebugLog.WARN, DebugLog.Module.JAVA,
                "Mode ended: " + titleOf(mode) + " success=" + success + " - " + message, null);
        boolean removed;
        synchronized (STATES) {
            // Only a registered mode is written to the history, so a repeated end for the same run
            // adds one entry.
            removed = STATES.remove(mode) != null;
            if (removed) {
                OperationHistory.add(app, mode, success, message);
            }
            // Recorded also for a mode that was never registered.
            RESULTS.put(mode, new Result(success, message == null ? "" : message));
        }
        ModeService service = instance;
        if (service != null) {
            service.requestRender();
            // Only ISO writing and Ventoy installation post a result notification.
            if (removed && (mode == MODE_ISO || mode == MODE_VENTOY)) {
                service.postResult(mode, success, message);
            }
        }
    }

    /** Is the mode currently registered? */
    static boolean isActive(int mode) {
        // True from begin until end, including while the mode is stopping.
        synchronized (STATES) { return STATES.containsKey(mode); }
    }

    /**
     * Outcome of a mode's last run; end stores an empty string instead of a null message.
     */
    static final class Result {
        final boolean success;
        final String message;
        Result(boolean success, String message) { this.success = success; this.message = message; }
    }

    /** A copy of a mode's current state, or null while it is not running. */
    static State snapshot(int mode) {
        synchronized (STATES) {
            State state = STATES.get(mode);
            // The copy lets callers read text, percent and stopping without the lock while the
            // worker keeps updating the original.
            return state == null ? null : state.copy();
        }
    }

    /** The last recorded result, or null if there is none. */
    static Result lastResult(int mode) {
        // A result stays until begin for the same mode removes it, so a screen opened after the
        // end still finds it.
        synchronized (STATES) { return RESULTS.get(mode); }
    }

    /** Stop a mode. Idempotent; runs the hook off-thread. */
    static void requestStop(int mode) {
        final StopHook hook;
        synchronized (STATES) {
            State state = STATES.get(mode);
            // A second call while stopping, or a mode that is not registered, such as the -1 a
            // Stop intent without the extra yields, returns here, so the hook runs at most once
            // per registration.
            if (state == null || state.stopping) return;
            state.stopping = true;
            // Stopping text and indeterminate progress replace the status, and buildNotification
            // drops the Stop action while stopping is set.
            state.text = "Stopping...";
            state.percent = -1;
            hook = state.hook;
        }
        ModeService service = instance;
        if (service != null) service.requestRender();
        // With no hook the mode only shows as stopping and stays registered until end is called.
        if (hook == null) return;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    hook.stop();
                } catch (RuntimeException e) {
                    Log.w(TAG, "Stop hook failed.", e);
                }
            }
        }, "ModeStop");
        // As a daemon thread, a hook that blocks does not by itself keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------------
    // Service lifecycle.
    // ---------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The channels must exist before render builds the first notification.
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop taps from notifications arrive here; a missing extra gives -1, which requestStop
        // ignores.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            requestStop(intent.getIntExtra(EXTRA_MODE, -1));
        }
        render();   // (re-)enters the foreground if modes are still running
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Later updates then skip rendering until begin starts a new service.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void requestRender() {
        // render always runs on the main looper through this post, even when the update came from
        // a worker thread.
        handler.post(new Runnable() {
            @Override public void run() { render(); }
        });
    }

    // ---------------------------------------------------------------------
    // Notifications.
    // ---------------------------------------------------------------------

    private void render() {
        // The copies let the notification building below run outside the lock.
        List<State> running = new ArrayList<>();
        synchronized (STATES) {
            for (State state : STATES.values()) {
                running.add(state.copy());
            }
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (running.isEmpty()) {
            // A service started with startForegroundService() must enter the
            // foreground before it stops, even when nothing is left to show.
            if (foregroundMode == -1) try {
                enterForeground(NOTIFICATION_BASE, buildIdleNotification(),
                        foregroundType(0));
            } catch (RuntimeException ignore) {
            }
            // Drops the foreground state and removes its notification before the explicit cancels
            // below.
            stopForegroundCompat();
            // Cancel every progress notification posted, and the idle placeholder.
            if (nm != null) {
                for (int mode : posted) {
                    nm.cancel(NOTIFICATION_BASE + mode);
                }
                nm.cancel(NOTIFICATION_BASE);      // the idle placeholder
            }
            posted.clear();
            foregroundMode = -1;
            synchronized (STATES) {
                // A mode begun since the copy above has queued its own render on this service;
                // otherwise, from here on, a begin finds no instance and starts a new service.
                if (!STATES.isEmpty()) return;
                instance = null;
                stopSelf();
            }
            return;
        }

        // The first running mode holds the foreground notification; every
        // other mode gets its own notification (and Stop action).
        State foreground = running.get(0);
        // The foreground type must cover every running mode, so all their types are combined, e.g.
        // ISO and TFTP give 16 | 1073741824.
        int typeMask = 0;
        for (State state : running) typeMask |= typeOf(state.mode);

        Set<Integer> showing = new HashSet<>();
        // Each mode's notification id is NOTIFICATION_BASE plus its mode, e.g. TFTP uses 1005, so
        // startForeground and notify update the same notification in place on later renders.
        for (State state : running) {
            showing.add(state.mode);
            Notification notification = buildNotification(state);
            if (state.mode == foreground.mode) {
                try {
                    enterForeground(NOTIFICATION_BASE + state.mode, notification,
                            foregroundType(typeMask));
                } catch (RuntimeException e) {
                    // If entering the foreground throws, the notification is still posted so the
                    // status stays visible.
                    Log.w(TAG, "startForeground() failed.", e);
                    if (nm != null) nm.notify(NOTIFICATION_BASE + state.mode, notification);
                }
            } else if (nm != null) {
                nm.notify(NOTIFICATION_BASE + state.mode, notification);
            }
        }
        if (nm != null) {
            // Modes shown last time but absent now, such as one that just ended, lose their
            // progress notification.
            for (int mode : posted) {
                if (!showing.contains(mode)) nm.cancel(NOTIFICATION_BASE + mode);
            }
        }
        posted.clear();
        posted.addAll(showing);
        // When a different mode becomes first, the next render calls startForeground with that
        // mode's id.
        foregroundMode = foreground.mode;
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the foreground notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    /**
     * The foreground-service type for a mask of mode types; special use when
     * the mask is empty. Before API 34 the mask is ignored.
     */
    private static int foregroundType(int mask) {
        // From API 34 the combined mask is used, with special use when the mask is 0 as for the
        // idle placeholder; API 29 to 33 always get connected device, and older versions get 0,
        // which enterForeground does not pass on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return mask != 0 ? mask : TYPE_SPECIAL_USE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return TYPE_CONNECTED_DEVICE;
        }
        return 0;
    }

    private void enterForeground(int id, Notification notification, int type) {
        // The three-argument startForeground exists from API 29; below that the type is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.startForeground(id, notification, type);
        } else {
            super.startForeground(id, notification);
        }
    }

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Three channels: progress at low importance, and two result channels, the second of which
        // has default importance and vibration but no sound.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Running modes", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows the mode that is running in the background.");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
        NotificationChannel results = new NotificationChannel(
                RESULT_CHANNEL_ID, "Results", NotificationManager.IMPORTANCE_LOW);
        results.setDescription("Shown when ISO writing or Ventoy installation ends.");
        results.setShowBadge(false);
        nm.createNotificationChannel(results);
        NotificationChannel vibrating = new NotificationChannel(
                RESULT_VIBRATE_CHANNEL_ID, "Results (vibrate)", NotificationManager.IMPORTANCE_DEFAULT);
        vibrating.setDescription("Same as Results, with vibration.");
        vibrating.enableVibration(true);
        vibrating.setSound(null, null);
        vibrating.setShowBadge(false);
        nm.createNotificationChannel(vibrating);
    }

    private Notification.Builder newBuilder() {
        return new Notification.Builder(this, CHANNEL_ID);
    }

    /** Placeholder used to enter the foreground when nothing is running. */
    private Notification buildIdleNotification() {
        // Posted under NOTIFICATION_BASE itself, 1000, which no mode id from 1 to 5 reaches, and
        // cancelled by that id in render's empty branch.
        return newBuilder()
                .setSmallIcon(R.drawable.ic_stat_mode)
                .setContentTitle("MultiBooter")
                .setOngoing(true)
                .build();
    }

    private Notification buildNotification(State state) {
        // Settings are read on each build, so a changed notify.persistent or notify.progress
        // applies at the next render.
        SettingsManager settings = SettingsManager.get(this);
        Notification.Builder builder = newBuilder();
        builder.setSmallIcon(R.drawable.ic_stat_mode)
                .setContentTitle(titleOf(state.mode))
                .setContentText(state.text)
                // Ongoing only if the user asked for a persistent notification.
                .setOngoing(settings.getBoolean("notify.persistent"))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentIntent(openIntent(state.mode));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Show the foreground notification at once.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        // No bar is set without a known percent or with notify.progress off; e.g. 40% with the
        // setting on shows a 40-of-100 bar and the subtext "40%".
        if (state.percent >= 0 && settings.getBoolean("notify.progress")) {
            builder.setProgress(100, state.percent, false)
                    .setSubText(state.percent + "%");
        }
        if (!state.stopping) {
            Intent stop = new Intent(this, ModeService.class);
            stop.setAction(ACTION_STOP);
            stop.putExtra(EXTRA_MODE, state.mode);
            // Request code NOTIFICATION_BASE plus the mode keeps each mode's Stop intent a
            // separate PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent pi = PendingIntent.getService(this, NOTIFICATION_BASE + state.mode,
                    stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stat_mode), "Stop", pi).build());
        }
        return builder.build();
    }

    /**
     * Post the completion / error notification for a mode that ended, if the
     * user's per-kind setting allows it. Each mode has one id, so a new run
     * replaces the old notification instead of stacking one per attempt.
     */
    private void postResult(int mode, boolean success, String message) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        SettingsManager settings = SettingsManager.get(this);
        // Success and failure each have their own opt-in setting; with the matching one off
        // nothing is posted.
        if (!settings.getBoolean(success ? "notify.completion" : "notify.error")) return;
        Notification.Builder builder = new Notification.Builder(this,
                settings.getBoolean("notify.vibrate") ? RESULT_VIBRATE_CHANNEL_ID : RESULT_CHANNEL_ID);
        String text = message == null ? "" : message;
        builder.setSmallIcon(R.drawable.ic_stat_mode)
                .setContentTitle(titleOf(mode) + (success ? " - done" : " - failed"))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openIntent(mode));
        nm.notify(RESULT_NOTIFICATION_BASE + mode, builder.build());
    }

    /** Re-open the mode's screen. */
    private PendingIntent openIntent(int mode) {
        Intent open = new Intent(this, activityOf(mode));
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the screen forward instead of
        // stacking another, and NEW_TASK is required when a service starts an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, NOTIFICATION_BASE + mode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Class<?> activityOf(int mode) {
        switch (mode) {
            case MODE_ISO: return IsoWriterActivity.class;
            case MODE_VENTOY: return VentoyActivity.class;
            case MODE_GADGET: return GadgetActivity.class;
            case MODE_FUNCTIONFS: return FunctionFsActivity.class;
            // MODE_TFTP and any unmatched id open the TFTP screen; titleOf below falls back the
            // same way.
            default: return TftpActivity.class;
        }
    }

    static String titleOf(int mode) {
        switch (mode) {
            case MODE_ISO: return "Writing ISO to USB";
            case MODE_VENTOY: return "Installing Ventoy";
            case MODE_GADGET: return "USB Gadget is active";
            case MODE_FUNCTIONFS: return "FunctionFS is active";
            default: return "TFTP server is running";
        }
    }

    /**
     * The foreground-service type a mode needs: connected device for the ISO
     * writer and Ventoy, special use for the rest.
     */
    private static int typeOf(int mode) {
        if (mode == MODE_ISO || mode == MODE_VENTOY) {
            return TYPE_CONNECTED_DEVICE;
        }
        return TYPE_SPECIAL_USE;
    }

    /** Tears a mode down. Runs on a background thread. */
    interface StopHook {
        void stop();
    }

    /** Mutable per-mode status, guarded by {@link #STATES}; copies are handed out. */
    static final class State {
        /**
         * mode never changes; the other fields are changed only under the STATES lock.
         */
        final int mode;
        String text = "";
        int percent = -1;
        boolean stopping;
        StopHook hook;

        State(int mode) { this.mode = mode; }

        /**
         * The copy shares the same hook object; the other fields are primitives or immutable
         * strings.
         */
        State copy() {
            State copy = new State(mode);
            copy.text = text;
            copy.percent = percent;
            copy.stopping = stopping;
            copy.hook = hook;
            return copy;
        }
    }
}
