/*
 * Holds the welcome intro's theme options and current selection as a StateFlow. The initial state
 * is built once at construction: every AppTheme becomes a ThemeOption with its label, and the
 * selection comes from the repository. Callers only see the read-only uiState. When the ViewModel
 * is cleared, any theme still pending is written to the repository.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepository
import nodomain.freeyourgadget.vitabridge.R

class WelcomeIntroViewModel(
    private val repository: ThemeRepository,
) : ViewModel() {

    private val _uiState: MutableStateFlow<WelcomeIntroUiState> = MutableStateFlow(
        WelcomeIntroUiState(
            themes = AppTheme.entries.map {
                ThemeOption(
                    theme = it,
                    label = it.labelRes,
                )
            },
            selectedTheme = repository.getTheme().let {
                ThemeOption(
                    theme = it,
                    label = it.labelRes,
                )
            },
        )
    )

    val uiState: StateFlow<WelcomeIntroUiState> = _uiState.asStateFlow()
    private var pendingTheme: AppTheme? = null
    private var pendingSave: Job? = null

    override fun onCleared() {
        // Writes the pending choice through setSelectedTheme and then clears it, so it is saved at
        // most once.
        pendingTheme?.let(repository::setSelectedTheme)
        pendingTheme = null
    }

    private companion object {
        /**
         * The when is exhaustive over AppTheme, so adding a new theme will not compile until it is
         * given a label here.
         */
        val AppTheme.labelRes
            get() = when (this) {
                AppTheme.SYSTEM -> R.string.pref_theme_system
                AppTheme.LIGHT -> R.string.pref_theme_light
                AppTheme.DARK -> R.string.pref_theme_dark
                AppTheme.DYNAMIC -> R.string.pref_theme_dynamic
            }
    }
}
