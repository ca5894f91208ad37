/*
 * Builds a status screen in code for one mode and keeps it current by polling ModeService.snapshot
 * every POLL_MS on the main thread. While a snapshot exists the screen mirrors its text, its
 * percent or an indeterminate bar, and whether Stop is allowed. The first null snapshot switches
 * to the stored result and a Close button and ends the polling. Stop only calls
 * ModeService.requestStop; the screen changes when the polled state does.
 */
package com.talvovio.multibooter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A screen that shows a running mode's live status, taken from
 * {@link ModeService}, with a Stop button.
 *
 * While the mode runs it polls its {@code State}; once the mode ends it
 * shows the final result and a Close button.
 */
final class ModeStatusView {

    /**
     * Same period as the service's progress render throttle.
     */
    private static final long POLL_MS = 500;

    private ModeStatusView() {
    }

    /**
     * Screens can use this to show the view only while their mode is registered.
     */
    static boolean shouldShow(int mode) {
        return ModeService.isActive(mode);
    }

    /** Install the live-status view in {@code activity}. */
    static void show(Activity activity, int mode) {
        // setContentView below replaces the activity's whole content with this view tree.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(activity.getResources().getColor(R.color.mb_bg));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp at density 2.0 becomes 48 px, and the top padding doubles it to 96 px.
        int pad = dp(activity, 24);
        root.setPadding(pad, pad * 2, pad, pad);

        TextView title = new TextView(activity);
        title.setText(ModeService.titleOf(mode));
        title.setTextColor(activity.getResources().getColor(R.color.mb_text));
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);

        // The horizontal style supports both a determinate bar and the indeterminate animation;
        // max 100 matches the service's percent range.
        final ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLp.topMargin = dp(activity, 28);

        final TextView status = new TextView(activity);
        status.setTextColor(activity.getResources().getColor(R.color.mb_text2));
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(activity, 14);

        final Button stop = new Button(activity);
        stop.setText("STOP");
        final Button close = new Button(activity);
        close.setText("CLOSE");
        close.setVisibility(View.GONE);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLp.topMargin = dp(activity, 28);

        root.addView(title);
        root.addView(progress, progressLp);
        root.addView(status, statusLp);
        root.addView(stop, buttonLp);
        // Both buttons share one LayoutParams; Close stays gone until the mode ends.
        root.addView(close, buttonLp);
        activity.setContentView(root);

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the mode ends; the poll below then swaps
                // in the result.
                stop.setEnabled(false);
                ModeService.requestStop(mode);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Poll the mode's live state until it ends (Stop, completion or failure)
        // or the activity is finishing.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The first poll runs on a later main-loop turn, after show has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returning without rescheduling ends the loop once the activity finishes.
                if (activity.isFinishing()) {
                    return;
                }
                ModeService.State state = ModeService.snapshot(mode);
                if (state != null) {
                    status.setText(state.text);
                    if (state.percent >= 0) {
                        progress.setIndeterminate(false);
                        progress.setProgress(state.percent);
                    } else {
                        progress.setIndeterminate(true);
                    }
                    // Follows the state, so Stop is re-enabled if a new begin clears stopping
                    // while the screen is open.
                    stop.setEnabled(!state.stopping);
                    handler.postDelayed(this, POLL_MS);
                } else {
                    // The mode ended; show its last result.
                    ModeService.Result result = ModeService.lastResult(mode);
                    progress.setIndeterminate(false);
                    // A full bar appears only for a recorded success; a failure or a missing
                    // result shows 0.
                    progress.setProgress(result != null && result.success ? 100 : 0);
                    // A null result, possible when none was recorded in this process, shows
                    // "Finished." instead.
                    status.setText(result == null ? "Finished." : result.message);
                    stop.setVisibility(View.GONE);
                    close.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private static int dp(Activity activity, int value) {
        // Rounded to the nearest pixel, e.g. 14 dp at density 1.5 is 21 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
