package nodomain.freeyourgadget.gadgetbridge.util.ui.data;

import android.content.res.Configuration;

/**
 * The stored look of the app: the theme, true black in dark mode, and whether cards get an outline
 * against the page (null while the user has not chosen, so the screens decide by the theme).
 */
public final class ThemeSettings {
    public final AppTheme theme;
    public final boolean amoledBlack;
    public final Boolean contrastingSurfaces;

    public ThemeSettings(AppTheme theme, boolean amoledBlack, Boolean contrastingSurfaces) {
        this.theme = theme;
        this.amoledBlack = amoledBlack;
        this.contrastingSurfaces = contrastingSurfaces;
    }

    /** Whether screens show dark: forced by LIGHT and DARK, else the system's night mode in [base]. */
    public boolean isDark(Configuration base) {
        if (theme == AppTheme.LIGHT) return false;
        if (theme == AppTheme.DARK) return true;
        return (base.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
