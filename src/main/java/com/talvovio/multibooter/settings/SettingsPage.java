package com.talvovio.multibooter.settings;

import android.app.Activity;
import android.widget.LinearLayout;

/** What a settings section builds into: the screen's content column and its host. */
public final class SettingsPage {

    /** The screen that shows the page; rebuild() clears and refills it. */
    public interface Host {
        void rebuild();
    }

    public final Activity activity;
    public final SettingsUi ui;
    public final LinearLayout content;
    public final SettingsManager settings;
    public final Host host;

    public SettingsPage(Activity activity, LinearLayout content, Host host) {
        this.activity = activity;
        this.ui = new SettingsUi(activity);
        this.content = content;
        this.settings = SettingsManager.get(activity);
        this.host = host;
    }
}
