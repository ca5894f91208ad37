/*
 * Base screen behaviour: a font-scaled context is attached before any inflation, and every
 * setContentView also applies system-bar insets and the current palette to the content frame. Two
 * counters record which font and appearance versions from SettingsManager this screen was built
 * and painted with. onResume compares them with the current versions and either recreates the
 * screen or only repaints it. The screen registers with ThemeManager in onCreate and unregisters
 * in onDestroy, so live theme callbacks arrive only while it exists. Screen transitions are
 * suppressed when animations are disabled.
 */
package com.talvovio.multibooter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.talvovio.multibooter.settings.SettingsManager;
import com.talvovio.multibooter.settings.ThemeAware;
import com.talvovio.multibooter.settings.ThemeManager;

/**
 * Base class shared by every screen: it applies the selected theme and font
 * size, handles system-bar insets and listens for theme changes while the
 * screen is open, so the current screen is repainted immediately.
 */
public class BaseActivity extends Activity implements ThemeAware {

    /**
     * Font version this screen was last built with; a different version in
     * onResume recreates the screen.
     */
    private int fontVersion;

    /** Last appearance version already painted, to avoid redundant repaints. */
    private int paintedVersion;

    /**
     * The font scale is baked into the context here, before any layout is inflated, so a later
     * font change can only take effect through recreate, as onResume does.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Fix the font scale before the first layout inflation.
        super.attachBaseContext(ThemeManager.withFontScale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init keeps only the first context it receives, so every screen can call it safely and
        // logging works from the first screen onward.
        DebugLog.init(this);
        // Both versions are captured at creation so onResume can detect settings changed while
        // this screen was in the background.
        fontVersion = SettingsManager.fontVersion();
        paintedVersion = SettingsManager.appearanceVersion();
        // Receive live theme changes while this screen is open; unregistered in onDestroy.
        ThemeManager.register(this);
        // Paint the system bars before the first frame.
        ThemeManager.paintWindow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A font change takes precedence because recreate rebuilds everything. The new instance's
        // onCreate reads both versions again, so the appearance branch is not needed in that case.
        if (fontVersion != SettingsManager.fontVersion()) {
            // New font size: recreate to rebuild fully with the new scale.
            fontVersion = SettingsManager.fontVersion();
            recreate();
        } else if (paintedVersion != SettingsManager.appearanceVersion()) {
            // Only the colors changed while paused, so a repaint is enough and the screen is not
            // rebuilt.
            ThemeManager.repaint(this);
        }
    }

    @Override
    protected void onDestroy() {
        // This pairs with the register call in onCreate.
        ThemeManager.unregister(this);
        super.onDestroy();
    }

    /** Live theme change: repaint the system bars and the current UI colors. */
    @Override
    public void onThemeChanged() {
        // Recording the version before painting means the next onResume finds no difference and
        // does not repaint a second time.
        paintedVersion = SettingsManager.appearanceVersion();
        ThemeManager.paintWindow(this);
        applyTheme();
    }

    /** Applies the theme and insets to the content after every setContentView. */
    @Override
    public void setContentView(int layoutResID) {
        // The content view exists only after super runs, so the insets listener and the theme can
        // find android.R.id.content.
        super.setContentView(layoutResID);
        applyWindowInsets();
        applyTheme();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyWindowInsets();
        applyTheme();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        applyWindowInsets();
        applyTheme();
    }

    /** Paints the content views with the current palette. */
    private void applyTheme() {
        ThemeManager.apply(this, findViewById(android.R.id.content));
    }

    /**
     * When animations are turned off, starting/finishing uses no transition
     * so screens change instantly.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (!ThemeManager.animationsEnabled(this)) {
            // The call must follow startActivity or finish to affect that transition; (0, 0) means
            // no enter and no exit animation.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (!ThemeManager.animationsEnabled(this)) {
            overridePendingTransition(0, 0);
        }
    }

    @SuppressWarnings("deprecation")
    private void applyWindowInsets() {
        final View content = findViewById(android.R.id.content);
        // If there is no content frame, the method returns without padding anything.
        if (content == null) {
            return;
        }
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // API 30 and above use typed insets; including ime() also pads the content above
                // the on-screen keyboard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets bars = insets.getInsets(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout()
                                    | WindowInsets.Type.ime());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    // Consuming the insets keeps child views from applying the same padding a
                    // second time.
                    return WindowInsets.CONSUMED;
                }
                // Older releases use the legacy system-window insets, which is why deprecation
                // warnings are suppressed on this method.
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            }
        });
        // This triggers the new listener even if insets were already dispatched before it was set.
        content.requestApplyInsets();
    }
}
