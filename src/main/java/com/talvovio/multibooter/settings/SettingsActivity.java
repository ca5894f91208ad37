package com.talvovio.multibooter.settings;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.talvovio.multibooter.BaseActivity;

/** The settings screen: the USB and Ventoy sections on one page. */
public class SettingsActivity extends BaseActivity implements SettingsPage.Host {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rebuild();
    }

    @Override
    public void rebuild() {
        SettingsUi ui = new SettingsUi(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ui.palette().bg);
        scroll.setTag(ThemeManager.SKIP_TAG);   // painted from the palette on each rebuild
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24));
        scroll.addView(content);
        SettingsPage page = new SettingsPage(this, content, this);
        UsbSettings.build(page);
        VentoySettings.build(page);
        setContentView(scroll);
    }

    @Override
    public void onThemeChanged() {
        super.onThemeChanged();
        rebuild();
    }
}
