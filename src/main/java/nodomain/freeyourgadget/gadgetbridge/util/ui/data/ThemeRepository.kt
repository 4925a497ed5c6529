package nodomain.freeyourgadget.gadgetbridge.util.ui.data

import androidx.appcompat.app.AppCompatDelegate

/** The app's theme settings, as the screens change them. */
interface ThemeRepository {
    fun getTheme(): AppTheme

    /** Stores [theme] and applies it to every screen. */
    fun setTheme(theme: AppTheme)

    fun updateContrastingSurfaces(enabled: Boolean)
}

class ThemeRepositoryImpl(val dataSource: ThemeSettingsDataSource) : ThemeRepository {
    override fun getTheme(): AppTheme = dataSource.theme

    override fun setTheme(theme: AppTheme) {
        dataSource.setTheme(theme)
        applyNightMode(theme)
    }

    override fun updateContrastingSurfaces(enabled: Boolean) = dataSource.setContrastingSurfaces(enabled)

    fun readThemeSettings(): ThemeSettings = dataSource.read()

    companion object {
        /** Follows the system for SYSTEM and DYNAMIC, else forces light or dark. */
        @JvmStatic
        fun applyNightMode(theme: AppTheme) = AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                AppTheme.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                AppTheme.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }
}

/** How code that is not injected reaches the theme repository of the app's component. */
interface ThemeEntryPoint {
    fun themeRepository(): ThemeRepository
}
