package com.talvovio.multibooter.settings;

/** A screen that repaints itself when the appearance settings change (ThemeManager.refreshAll). */
public interface ThemeAware {
    void onThemeChanged();
}
