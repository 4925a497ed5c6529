/*
 * Holds the welcome intro's theme options and current selection as a StateFlow. The initial state
 * is built once at construction: every AppTheme becomes a ThemeOption with its label, and the
 * selection comes from the repository. Callers only see the read-only uiState. A pick shows at
 * once and is written to the repository shortly after, so quick taps store only the last one; when
 * the ViewModel is cleared, any theme still pending is written to the repository.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeEntryPoint
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepository
import nodomain.freeyourgadget.vitabridge.R

class WelcomeIntroViewModel(
    private val repository: ThemeRepository,
) : ViewModel() {

    /** The app component's theme repository, for the activity's default view model factory. */
    constructor() : this(
        EntryPointAccessors.fromApplication(GBApplication.app(), ThemeEntryPoint::class.java).themeRepository()
    )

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

    /** Shows [option] as the selection and stores its theme after a short pause. */
    fun selectTheme(option: ThemeOption) {
        _uiState.value = _uiState.value.copy(selectedTheme = option)
        pendingTheme = option.theme
        pendingSave?.cancel()
        pendingSave = viewModelScope.launch {
            delay(300)
            pendingTheme?.let(repository::setTheme)
            pendingTheme = null
        }
    }

    override fun onCleared() {
        // Writes the pending choice through setTheme and then clears it, so it is saved at
        // most once.
        pendingTheme?.let(repository::setTheme)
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
