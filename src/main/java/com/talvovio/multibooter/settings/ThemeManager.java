/*
 * Recolours an activity's live view tree to the chosen theme and accent. It works by recognising
 * each reserved colour it finds and swapping in the palette's colour for the matching role.
 * palette() builds those colours from the theme and accent settings. walk() visits each view and
 * has analyze() and collect() record once which roles its background layers, tints and text
 * colours hold. That recipe is cached on the view and handed to paint() and recolor(). Activities
 * join a weakly held list with register() and leave with unregister(), and refreshAll() repaints
 * each live one on its UI thread, either through ThemeAware or by painting the window and content.
 */
package com.talvovio.multibooter.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvovio.multibooter.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * THEME ENGINE.
 *
 * HOW IT WORKS
 *
 * Every colour constant M_* used in the interface is reserved for exactly one
 * ROLE (BG, SURFACE, ACCENT, TEXT…). Instead of editing widgets by hand,
 * apply() walks the view tree once and, for each colour it finds, computes
 * which ROLE it belongs to and re-paints it with the current palette.
 *
 *     M_ACCENT   ──becomes──▶  the accent chosen by the user
 *
 * Theming is only reliable because each M_* value is unique: if the same hex
 * were used for a neutral and the accent, this engine would have no way to
 * tell which role it was meant to be.
 *
 * Activities use this class through:
 *     register(this)        when created
 *     unregister(this)      when destroyed
 *     ThemeAware            to repaint themselves
 */
public final class ThemeManager {

    /**
     * A view whose plain tag equals this string is left alone by walk(), together with its whole
     * subtree, since its children are never visited.
     */
    public static final String SKIP_TAG = "multibooter.skip-theme";

    // ── Reserved colours ────────────────────────────────────────────────────
    static final int M_BG = 0xFF0B0F19;
    static final int M_SURFACE = 0xFF141B2D;
    static final int M_SURFACE_HIGH = 0xFF1D2740;
    static final int M_ACCENT = 0xFF7C5CFF;
    static final int M_ACCENT_DEEP = 0xFF4B2FD0;
    /**
     * Same RGB as M_ACCENT with a low alpha; Palette derives accentSoft the same way, so with the
     * violet accent on a dark theme it reproduces exactly this value.
     */
    static final int M_ACCENT_SOFT = 0x297C5CFF;
    /**
     * Kept one step off pure white so roleOfColor() can tell on-accent white apart from
     * Color.WHITE, which maps to LEGACY_WHITE instead.
     */
    static final int M_ON_ACCENT = 0xFFFFFFFE;
    static final int M_TEXT = 0xFFF4F6FF;
    static final int M_TEXT2 = 0xFFB6BFD8;
    static final int M_MUTED = 0xFF7C86A6;
    static final int M_DIVIDER = 0x1FFFFFFF;

    // ── Roles ───────────────────────────────────────────────────────────────
    private static final int NONE = 0, BG = 1, SURFACE = 2, SURFACE_HIGH = 3,
            ACCENT = 4, ACCENT_DEEP = 5, ACCENT_SOFT = 6, ON_ACCENT = 7,
            TEXT = 8, TEXT2 = 9, MUTED = 10, DIVIDER = 11,
            FIXED_WHITE = 12,   // white that stays white in every theme
            LEGACY_WHITE = 13;  // plain white found in a layout, resolved by context

    /** Accent colours offered by the visual picker. */
    public static final Accent[] ACCENTS = {
            new Accent("violet", "Violet", M_ACCENT),
            new Accent("blue", "Blue", 0xFF3B82F6),
            new Accent("teal", "Teal", 0xFF14B8A6),
            new Accent("green", "Green", 0xFF22C55E),
            new Accent("orange", "Orange", 0xFFF97316),
            new Accent("pink", "Pink", 0xFFEC4899),
            new Accent("red", "Red", 0xFFEF4444),
    };

    /**
     * Weak references let an activity that is never unregistered still be collected; dead entries
     * are pruned in register() and unregister() and skipped in refreshAll(). Access is guarded by
     * synchronizing on the list itself.
     */
    private static final List<WeakReference<Activity>> OPEN = new ArrayList<>();
    private ThemeManager() {}

    // ── Theme & accent ──────────────────────────────────────────────────────

    public static boolean isLight(Context c) {
        return resolveTheme(c).equals("light");
    }

    /** "system" resolves to the Android day/night mode. */
    private static String resolveTheme(Context c) {
        // The stored value is returned as is unless it is "system"; any value other than "light"
        // or "amoled" is painted as dark by palette().
        String t = SettingsManager.get(c).getString("appearance.theme");
        if ("system".equals(t)) {
            // A night configuration resolves to dark; anything else, including an undefined night
            // mode, resolves to light.
            int night = c.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            return night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
        }
        return t;
    }

    public static int accentColor(Context c) {
        SettingsManager s = SettingsManager.get(c);
        String id = s.getString("appearance.accent");
        // A custom accent that fails parseHex() comes back as 0 and falls back to the first
        // accent. A valid one never yields 0, because Color.parseColor() gives six-digit input
        // full alpha.
        if ("custom".equals(id)) {
            int custom = parseHex(s.getString("appearance.accent_custom"));
            return custom != 0 ? custom : ACCENTS[0].color;
        }
        // An unknown or missing id also falls back to the first accent.
        for (Accent a : ACCENTS) if (a.id.equals(id)) return a.color;
        return ACCENTS[0].color;
    }

    // ── Palette ─────────────────────────────────────────────────────────────
    // The neutrals are derived from the theme; the accent comes from the accent
    // settings.

    public static final class Palette {
        /**
         * Final colour for each role; accent is the user's pick, and the three accent-derived
         * fields below are computed from it in the constructor.
         */
        public final int bg, surface, surfaceHigh, text, text2, muted, divider, accent;
        public final int accentDeep, accentSoft, onAccent;
        public final boolean light;

        Palette(int bg, int surface, int surfaceHigh, int text, int text2,
                int muted, int divider, int accent, boolean light) {
            this.bg = bg;
            this.surface = surface;
            this.surfaceHigh = surfaceHigh;
            this.text = text;
            this.text2 = text2;
            this.muted = muted;
            this.divider = divider;
            this.accent = accent;
            // Darkens by 35 percent. For 0xFF7C5CFF, red 124 loses 43, green 92 loses 32 and blue
            // 255 loses 89, giving rgb(81, 60, 166).
            this.accentDeep = shade(accent, -0.35f);
            // Keeps the accent's RGB and swaps in a translucent alpha, slightly stronger on light
            // themes; violet on dark yields 0x297C5CFF, equal to M_ACCENT_SOFT.
            this.accentSoft = (accent & 0x00FFFFFF) | (light ? 0x2E000000 : 0x29000000);
            // Accents whose relative luminance is above 0.179 get the dark colour and the rest get
            // white. The default violet works out near 0.20, so it gets the dark colour.
            this.onAccent = luminance(accent) > 0.179f ? 0xFF0E1330 : 0xFFFFFFFF;
            this.light = light;
        }
    }

    public static Palette palette(Context c) {
        int accent = accentColor(c);
        String theme = resolveTheme(c);

        // Light uses its own neutrals, which match no M_* value; amoled keeps the dark text
        // colours over a black backdrop; every other value uses the reserved dark colours
        // themselves.
        if ("light".equals(theme)) {
            return new Palette(
                    0xFFF4F5FB, 0xFFFFFFFF, 0xFFECEEF8,
                    0xFF0E1330, 0xFF3D4568, 0xFF6B7494,
                    0x1F0E1330, accent, true);
        }
        if ("amoled".equals(theme)) {
            return new Palette(
                    0xFF000000, 0xFF0D1220, 0xFF161E33,
                    M_TEXT, M_TEXT2, M_MUTED,
                    M_DIVIDER, accent, false);
        }
        // dark
        return new Palette(
                M_BG, M_SURFACE, M_SURFACE_HIGH,
                M_TEXT, M_TEXT2, M_MUTED,
                M_DIVIDER, accent, false);
    }

    /** The current colour of a role in the given palette. */
    private static int colorOf(int role, Palette p) {
        // Roles without a case here return 0; paint() and recolor() test for NONE before calling.
        switch (role) {
            case BG: return p.bg;
            case SURFACE: return p.surface;
            case SURFACE_HIGH: return p.surfaceHigh;
            case ACCENT: return p.accent;
            case ACCENT_DEEP: return p.accentDeep;
            case ACCENT_SOFT: return p.accentSoft;
            case ON_ACCENT: return p.onAccent;
            case TEXT: return p.text;
            case TEXT2: return p.text2;
            case MUTED: return p.muted;
            case DIVIDER: return p.divider;
            // Plain white left unresolved, as in a background layer or tint, stays white.
            case FIXED_WHITE: case LEGACY_WHITE: return 0xFFFFFFFF;
            default: return 0;
        }
    }

    // ── Register / refresh ──────────────────────────────────────────────────

    public static void register(Activity a) {
        synchronized (OPEN) {
            // Walks backwards so removals do not shift indexes still to be visited; dropping an
            // earlier entry for the same activity keeps it listed only once.
            for (int i = OPEN.size() - 1; i >= 0; i--) {
                Activity other = OPEN.get(i).get();
                if (other == null || other == a) OPEN.remove(i);
            }
            OPEN.add(new WeakReference<>(a));
        }
    }

    /**
     * Also prunes every entry whose activity has been collected.
     */
    public static void unregister(Activity a) {
        synchronized (OPEN) {
            for (int i = OPEN.size() - 1; i >= 0; i--) {
                Activity other = OPEN.get(i).get();
                if (other == null || other == a) OPEN.remove(i);
            }
        }
    }

    /** Repaints every open activity in place, without recreate(). */
    public static void refreshAll() {
        // Live activities are copied out under the lock, so the repaint work below runs without
        // holding it.
        List<Activity> live = new ArrayList<>();
        synchronized (OPEN) {
            for (WeakReference<Activity> ref : OPEN) {
                Activity a = ref.get();
                if (a != null && !a.isFinishing()) live.add(a);
            }
        }
        for (Activity a : live) {
            // runOnUiThread runs at once when already on that activity's UI thread and posts
            // otherwise, so refreshAll() can be called from any thread.
            a.runOnUiThread(new Runnable() { @Override public void run() {
                repaint(a);
            }});
        }
    }

    public static void repaint(Activity a) {
        // A finishing activity is skipped, which also covers a posted runnable that runs after the
        // activity began finishing.
        if (a.isFinishing()) return;
        // A ThemeAware activity takes over its own repaint entirely; neither its window nor its
        // tree is touched here.
        if (a instanceof ThemeAware) {
            ((ThemeAware) a).onThemeChanged();
            return;
        }
        paintWindow(a);
        // The content frame holds the activity's layout; apply() returns at once if it is null.
        apply(a, a.findViewById(android.R.id.content));
    }

    /**
     * Window chrome: background and status/navigation bar icons. The window
     * background is what shows behind the app's own views.
     */
    public static void paintWindow(Activity a) {
        Palette p = palette(a);
        Window w = a.getWindow();
        // Views without a fill of their own show this colour.
        w.setBackgroundDrawable(new ColorDrawable(p.bg));
        // Transparent bars let the window background or the screen gradient show under them.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);

        View decor = w.getDecorView();
        // Only the two light-bar bits are changed; all other visibility flags are kept as they
        // were.
        int flags = decor.getSystemUiVisibility();
        int lightMask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        // Dark icons only have visibility over a light bar.
        decor.setSystemUiVisibility(p.light ? flags | lightMask : flags & ~lightMask);
    }

    // ── Engine ──────────────────────────────────────────────────────────────

    /** Re-paints a whole tree. */
    public static void apply(Context c, View root) {
        if (root == null) return;
        // Palette and gradient setting are read once here and passed down the whole recursion.
        walk(root, NONE, palette(c), gradient(c));
    }

    private static boolean gradient(Context c) {
        // True only when the background setting is exactly "gradient".
        return "gradient".equals(SettingsManager.get(c).getString("appearance.background"));
    }

    private static void walk(View v, int inheritedBgRole, Palette p, boolean gradient) {
        // Returning here also skips every descendant.
        if (SKIP_TAG.equals(v.getTag())) return;

        // The recipe is computed on the first visit and then cached on the view. Later passes must
        // reuse it because repainted colours no longer equal the M_* values; light-theme text
        // 0xFF0E1330, for example, maps to NONE.
        Roles r = (Roles) v.getTag(R.id.mb_roles);
        if (r == null) {
            r = analyze(v, inheritedBgRole);
            v.setTag(R.id.mb_roles, r);
        }

        // The parent is painted before its children.
        paint(v, r, p, gradient);

        if (v instanceof ViewGroup) {
            // A view with its own background changes the context of its subtree;
            // without one, its children still live over the ancestor's colour.
            int ctx = r.ownBackgroundRole != NONE ? r.ownBackgroundRole : inheritedBgRole;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i), ctx, p, gradient);
            }
        }
    }

    /** A view's recipe: which role each of its colours belongs to. */
    private static final class Roles {
        /**
         * Also decides the context role children inherit in walk(), and BG here can make the view
         * the screen backdrop.
         */
        int ownBackgroundRole = NONE;   // role of the first background colour (or the tint)
        /**
         * One role per colour slot that collect() found, NONE where the colour is not reserved.
         */
        int[] background = new int[0];  // in LAYER ORDER: where to paint which child
        boolean screenBackground;       // the backdrop of the screen: gets the gradient
        /**
         * Role for each tint or text slot, with NONE meaning leave it alone; these are set only
         * for view types that have the slot.
         */
        int tint, imageTint, text, hint, drawableTint, buttonTint,
                progressTint, progressBackgroundTint, indeterminateTint;
    }

    private static Roles analyze(View v, int inheritedBgRole) {
        Roles r = new Roles();

        List<Integer> layers = new ArrayList<>();
        // collect() appends one role per colour and two for a multi-stop gradient, so the array
        // length follows the drawable's structure.
        collect(v.getBackground(), layers);
        r.background = new int[layers.size()];
        for (int i = 0; i < r.background.length; i++) r.background[i] = layers.get(i);
        // The first layer decides the fill role; a view with no background drawable gets NONE.
        r.ownBackgroundRole = r.background.length > 0 ? r.background[0] : NONE;

        // A BG-coloured view with no ancestor background is the backdrop of the
        // screen.
        r.screenBackground = r.ownBackgroundRole == BG && inheritedBgRole == NONE;

        // The colour the view's content sits on: the background tint first,
        // then its own background, then the ancestor's.
        r.tint = roleOfTint(v.getBackgroundTintList());
        // Example: a TextView with no background inside an ACCENT card gets context ACCENT, so
        // white text in it becomes ON_ACCENT.
        int ctx = r.tint != NONE ? r.tint
                : r.ownBackgroundRole != NONE ? r.ownBackgroundRole : inheritedBgRole;
        // Without a background colour of its own, the tint is the view's fill.
        if (r.tint != NONE && r.ownBackgroundRole == NONE) r.ownBackgroundRole = r.tint;

        if (v instanceof ImageView)
            r.imageTint = fixWhite(roleOfTint(((ImageView) v).getImageTintList()), ctx);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The role is taken from the current colour; paint() sets it back as
            // a single colour.
            r.text = fixWhite(roleOfColor(t.getCurrentTextColor()), ctx);
            // Only the default hint colour is examined; a missing list leaves the hint untouched.
            ColorStateList hints = t.getHintTextColors();
            r.hint = hints != null ? fixWhite(roleOfColor(hints.getDefaultColor()), ctx) : NONE;
            // XML drawableTint or setCompoundDrawableTintList.
            r.drawableTint = fixWhite(roleOfTint(t.getCompoundDrawableTintList()), ctx);
        }
        if (v instanceof CompoundButton)
            r.buttonTint = fixWhite(roleOfTint(((CompoundButton) v).getButtonTintList()), ctx);
        if (v instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) v;
            // The three progress tints are resolved against the same context as the text.
            r.progressTint = fixWhite(roleOfTint(pb.getProgressTintList()), ctx);
            r.progressBackgroundTint =
                    fixWhite(roleOfTint(pb.getProgressBackgroundTintList()), ctx);
            r.indeterminateTint =
                    fixWhite(roleOfTint(pb.getIndeterminateTintList()), ctx);
        }
        return r;
    }

    /** The role of a ColorStateList's default colour. */
    private static int roleOfTint(ColorStateList list) {
        return list == null ? NONE : roleOfColor(list.getDefaultColor());
    }

    /**
     * Collects a drawable's colours in LAYER ORDER. Layer and state-list
     * drawables are recursed. A GradientDrawable with a gradient contributes
     * TWO values: its first and last stop.
     */
    private static void collect(Drawable d, List<Integer> out) {
        if (d == null) return;
        // Drawable types other than the four handled here add no slot, and recolor() skips them
        // the same way, which keeps both walks in step.
        if (d instanceof ColorDrawable) {
            out.add(roleOfColor(((ColorDrawable) d).getColor()));
        } else if (d instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) d;
            int[] colors = gd.getColors();
            // With two or more stops only the first and last are recorded; recolor() reads the
            // same two slots and writes back a two-stop gradient.
            if (colors != null && colors.length >= 2) {
                out.add(roleOfColor(colors[0]));
                out.add(roleOfColor(colors[colors.length - 1]));
            } else {
                ColorStateList solid = gd.getColor();
                // A GradientDrawable without a solid colour still takes a NONE slot, so indexes
                // stay aligned with recolor().
                out.add(solid != null ? roleOfColor(solid.getDefaultColor()) : NONE);
            }
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) collect(ld.getDrawable(i), out);
        } else if (d instanceof StateListDrawable) {
            StateListDrawable sl = (StateListDrawable) d;
            for (int i = 0; i < sl.getStateCount(); i++) collect(sl.getStateDrawable(i), out);
        }
    }

    private static void paint(View v, Roles r, Palette p, boolean gradient) {
        // The backdrop is rebuilt rather than recoloured, so turning the gradient setting on or
        // off takes effect on the next pass.
        if (r.screenBackground) {
            // The screen backdrop is replaced: a gradient or the plain background.
            Drawable bg;
            if (gradient) {
                // The lower stop is 12 percent lighter on dark themes and 5 percent darker on
                // light ones.
                bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{ p.bg, shade(p.bg, p.light ? -0.05f : 0.12f) });
            } else {
                bg = new ColorDrawable(p.bg);
            }
            v.setBackground(bg);
        } else if (r.background.length > 0) {
            Drawable d = v.getBackground();
            // mutate() gives this view's drawable its own state, so changing its colours does not
            // alter other views inflated from the same resource; the cursor starts at slot 0.
            if (d != null) recolor(d.mutate(), r.background, new int[]{0}, p);
        }

        // Every colour is written from the cached roles, so running paint() again with another
        // palette replaces the previous theme's colours.
        if (r.tint != NONE)
            v.setBackgroundTintList(ColorStateList.valueOf(colorOf(r.tint, p)));
        if (v instanceof ImageView && r.imageTint != NONE)
            ((ImageView) v).setImageTintList(ColorStateList.valueOf(colorOf(r.imageTint, p)));

        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Colours are set as single colours, replacing any state list.
            if (r.text != NONE) t.setTextColor(colorOf(r.text, p));
            if (r.hint != NONE) t.setHintTextColor(colorOf(r.hint, p));
            if (r.drawableTint != NONE)
                t.setCompoundDrawableTintList(ColorStateList.valueOf(colorOf(r.drawableTint, p)));
        }
        if (v instanceof CompoundButton && r.buttonTint != NONE)
            ((CompoundButton) v).setButtonTintList(ColorStateList.valueOf(colorOf(r.buttonTint, p)));

        if (v instanceof ProgressBar) {
            ProgressBar pb = (ProgressBar) v;
            if (r.progressTint != NONE)
                pb.setProgressTintList(ColorStateList.valueOf(colorOf(r.progressTint, p)));
            if (r.progressBackgroundTint != NONE) pb.setProgressBackgroundTintList(
                    ColorStateList.valueOf(colorOf(r.progressBackgroundTint, p)));
            if (r.indeterminateTint != NONE) pb.setIndeterminateTintList(
                    ColorStateList.valueOf(colorOf(r.indeterminateTint, p)));
        }
    }

    /**
     * Re-paints a drawable in the SAME ORDER collect() recorded the recipe;
     * cursor[0] is the next index into the recipe.
     */
    private static void recolor(Drawable d, int[] recipe, int[] cursor, Palette p) {
        if (d == null) return;

        if (d instanceof ColorDrawable) {
            // Each handled drawable consumes exactly the slots collect() produced for it, so the
            // drawable must keep the layer structure it had when it was analysed.
            int role = recipe[cursor[0]++];
            if (role != NONE) ((ColorDrawable) d).setColor(colorOf(role, p));
        } else if (d instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) d;
            int[] colors = gd.getColors();
            if (colors != null && colors.length >= 2) {
                int a = recipe[cursor[0]++];
                int b = recipe[cursor[0]++];
                // If either end is unknown the gradient is left unchanged, though both slots are
                // still consumed.
                if (a != NONE && b != NONE)
                    gd.setColors(new int[]{colorOf(a, p), colorOf(b, p)});
            } else {
                int role = recipe[cursor[0]++];
                if (role != NONE) gd.setColor(colorOf(role, p));
            }
        } else if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++)
                recolor(ld.getDrawable(i), recipe, cursor, p);
        } else if (d instanceof StateListDrawable) {
            StateListDrawable sl = (StateListDrawable) d;
            for (int i = 0; i < sl.getStateCount(); i++)
                recolor(sl.getStateDrawable(i), recipe, cursor, p);
        }
    }

    // ── Colour math ─────────────────────────────────────────────────────────

    /** sRGB → linear. */
    private static float linearize(int c255) {
        float c = c255 / 255f;
        // The sRGB decoding curve, e.g. 128 → 0.502 → about 0.216.
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }

    static float luminance(int c) {
        // Relative luminance from linearised channels, from 0 for black to 1 for white; alpha is
        // ignored.
        return 0.2126f * linearize(Color.red(c))
                + 0.7152f * linearize(Color.green(c))
                + 0.0722f * linearize(Color.blue(c));
    }

    /** Positive moves towards white, negative towards black. */
    static int shade(int c, float amount) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        if (amount >= 0) {
            // Each channel moves the given fraction of its distance to 255, truncated;
            // shade(0xFF0B0F19, 0.12) gives rgb(40, 43, 52). Color.rgb() makes every result
            // opaque.
            r += (int) ((255 - r) * amount);
            g += (int) ((255 - g) * amount);
            b += (int) ((255 - b) * amount);
        } else {
            // Negative amounts scale each channel toward 0 by the same fraction, again truncated
            // toward zero.
            r += (int) (r * amount);
            g += (int) (g * amount);
            b += (int) (b * amount);
        }
        return Color.rgb(r, g, b);
    }

    // ── "Do not let text disappear" ─────────────────────────────────────────

    /**
     * Whether a white belongs on a coloured fill is decided from the role of
     * the colour it sits on: over an accent fill it becomes the on-accent
     * colour, over a neutral surface the text colour, elsewhere a fixed white.
     */
    private static int fixWhite(int textRole, int contextRole) {
        // Plain white takes its role from what it sits on; white text on a SURFACE card becomes
        // TEXT and turns dark in the light theme.
        if (textRole == LEGACY_WHITE) {
            if (contextRole == ACCENT || contextRole == ACCENT_DEEP) return ON_ACCENT;
            if (contextRole == BG || contextRole == SURFACE
                    || contextRole == SURFACE_HIGH || contextRole == ACCENT_SOFT)
                return TEXT;
            // Any other context, NONE included, keeps pure white in every theme.
            return FIXED_WHITE;
        }
        // On-accent white that is not over an accent fill keeps a fixed white.
        if (textRole == ON_ACCENT && contextRole != ACCENT && contextRole != ACCENT_DEEP)
            return FIXED_WHITE;
        // All other roles pass through unchanged.
        return textRole;
    }

    /** Parses "#RRGGBB"; 0 if it is invalid. */
    public static int parseHex(String s) {
        if (s == null) return 0;
        s = s.trim();
        // Trimming first means surrounding spaces are accepted, while three-digit or alpha forms
        // are rejected before Color.parseColor() sees them.
        if (!s.matches("#[0-9a-fA-F]{6}")) return 0;
        return Color.parseColor(s);
    }

    public static String toHex(int color) {
        // Alpha is masked off and six uppercase digits are forced, e.g. 0xFF7C5CFF becomes
        // "#7C5CFF", which parseHex() accepts again.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /** Reverse mapping by EXACT colour value. */
    private static int roleOfColor(int c) {
        // Only exact matches count, so a colour differing in any bit, alpha included, gets NONE
        // and is left untouched.
        switch (c) {
            case M_BG: return BG;
            case M_SURFACE: return SURFACE;
            case M_SURFACE_HIGH: return SURFACE_HIGH;
            case M_ACCENT: return ACCENT;
            case M_ACCENT_DEEP: return ACCENT_DEEP;
            case M_ACCENT_SOFT: return ACCENT_SOFT;
            case M_ON_ACCENT: return ON_ACCENT;
            case M_TEXT: return TEXT;
            case M_TEXT2: return TEXT2;
            case M_MUTED: return MUTED;
            case M_DIVIDER: return DIVIDER;
            // Color.WHITE gets its own marker; analyze() resolves it through fixWhite() for text and
            // foreground tints, while colorOf() keeps it white in backgrounds and their tint.
            case Color.WHITE: return LEGACY_WHITE;
            default: return NONE;
        }
    }

    // ── Fonts and motion ────────────────────────────────────────────────────

    /** Context with the font scale from the settings (85–125 %). */
    public static Context withFontScale(Context c) {
        SettingsManager s = SettingsManager.get(c);
        // Clamped into range: a stored 140 becomes 125 and a fontScale of 1.25.
        int pct = Math.max(85, Math.min(125, s.getInt("appearance.font_scale")));
        // At 100 percent the original context is returned and no configuration context is created.
        if (pct == 100) return c;
        // The current configuration is copied so only fontScale differs.
        Configuration cfg = new Configuration(c.getResources().getConfiguration());
        cfg.fontScale = pct / 100f;
        return c.createConfigurationContext(cfg);
    }

    public static boolean animationsEnabled(Context c) {
        return SettingsManager.get(c).getBoolean("appearance.animations");
    }

    public static boolean hapticsEnabled(Context c) {
        return SettingsManager.get(c).getBoolean("appearance.haptics");
    }

    // ── Palette types ────────────────────────────────────────────────────────

    public static final class Accent {
        /**
         * id is matched against the appearance.accent setting; label is the text the picker shows.
         */
        public final String id, label;
        public final int color;
        Accent(String id, String label, int color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }
    }
}
