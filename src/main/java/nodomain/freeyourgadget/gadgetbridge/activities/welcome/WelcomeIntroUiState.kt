/*
 * Immutable snapshot of the theme choices and the selected theme.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

data class WelcomeIntroUiState(
    val themes: List<ThemeOption>,
    val selectedTheme: ThemeOption,
)
