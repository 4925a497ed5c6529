package nodomain.freeyourgadget.gadgetbridge.util.ui.data;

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
}
