/*
 * The state of the notification app list: the installed apps (loaded once), the stored configs,
 * the defaults (default action and which notifications ignore the list, in the app's settings),
 * the search text, the list filter and the selection of the selection mode. Switch changes and
 * batch changes go to NotificationAppRepository on IO; a switch change that can't be stored is
 * reported on rollbackPackage so the row shows the stored state again.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.TwoValueTask
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRules
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppSendState
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationDefaultAction

class NotificationAppListViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * extraBufferCapacity 8 lets tryEmit from the IO coroutine succeed without waiting for a
     * collector. Once 8 packages are buffered and unread, further tryEmit calls return false and
     * those packages are not reported. With no subscriber at all, emissions are dropped.
     */
    val _rollbackPackage = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val rollbackPackage: SharedFlow<String> = _rollbackPackage

    /**
     * This is null until the IO load in init finishes. Until then uiState has null items and an
     * allowedCount of 0.
     */
    private val installed = MutableStateFlow<List<InstalledApp>?>(null)
    private val query = MutableStateFlow("")
    private val filter = MutableStateFlow(NotificationAppListFilter.ALL)
    /** Null outside the selection mode. */
    private val selection = MutableStateFlow<Set<String>?>(null)
    private val defaults = MutableStateFlow(readDefaults())

    /**
     * Pairing query and filter keeps the outer combine at five flows, the most for which combine
     * has a typed lambda. A change to any one input rebuilds the whole list.
     */
    val uiState: StateFlow<NotificationAppListUiState> = combine(
        installed, NotificationAppRepository.configsFlow, combine(query, filter, ::Pair), selection, defaults,
    ) { apps, configs, (text, listFilter), selected, defaults ->
        val items = apps?.let {
            // selected != null is the selection-mode flag, so an empty set still counts as
            // selection mode.
            buildNotificationAppListItems(getApplication(), it, configs, text, defaults, listFilter, selected != null, selected.orEmpty())
        }
        // allowedCount counts only installed apps. Each is resolved from its config, with the
        // default action as fallback, so configured apps that are no longer installed are not
        // counted.
        NotificationAppListUiState(
            items = items,
            allowedCount = apps.orEmpty().count { NotificationAppRules.resolveState(configs[it.packageName]?.sendState, defaults.defaultAction) },
            filter = listFilter,
            selectionMode = selected != null,
            selectedPackages = selected.orEmpty(),
            visibleAppPackages = items?.let(::visibleAppPackages).orEmpty(),
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, NotificationAppListUiState(null, 0, NotificationAppListFilter.ALL, false, emptySet(), emptySet()))

    init {
        // ensureLoaded runs before the installed apps are published, so rows appear only after the
        // repository load has returned.
        viewModelScope.launch(Dispatchers.IO) {
            NotificationAppRepository.ensureLoaded()
            val pm = application.packageManager
            // This app itself is left out. The third field is true for apps with FLAG_SYSTEM.
            installed.value = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { it.packageName != application.packageName }
                .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString(), it.flags and ApplicationInfo.FLAG_SYSTEM != 0) }
        }
    }

    fun setQuery(text: String) { query.value = text }

    fun setFilter(listFilter: NotificationAppListFilter) { filter.value = listFilter }

    fun setDefaultAction(action: NotificationDefaultAction) = writeDefaults { putString(PREF_DEFAULT_ACTION, action.name) }

    fun setMediaIgnoresList(ignores: Boolean) = writeDefaults { putBoolean(PREF_MEDIA_IGNORES_LIST, ignores) }

    fun setCallsIgnoreList(ignores: Boolean) = writeDefaults { putBoolean(PREF_CALLS_IGNORE_LIST, ignores) }

    /** Sends or stops the app's notifications, whatever the default action is. */
    fun setAppEnabled(packageName: String, enabled: Boolean) = setEnabled(listOf(packageName), enabled)

    /**
     * A non-null set turns the selection mode on, here with one package selected.
     */
    fun startSelection(packageName: String) { selection.value = setOf(packageName) }

    fun toggleSelection(packageName: String) {
        // Outside the selection mode this does nothing.
        val selected = selection.value ?: return
        // The All apps package toggles every visible row. If all visible packages are already
        // selected, the selection becomes empty; otherwise it becomes exactly the visible set,
        // which drops hidden ones. For example, with visible {a,b}, selected {a} becomes {a,b} and
        // selected {a,b,c} becomes empty.
        selection.value = if (packageName == ALL_APPS_PACKAGE) {
            if (selected.containsAll(uiState.value.visibleAppPackages)) emptySet() else uiState.value.visibleAppPackages
        } else if (packageName in selected) selected - packageName else selected + packageName
    }

    fun endSelection() { selection.value = null }

    /** Sends or stops the notifications of every selected app and leaves the selection mode. */
    fun setSelectedEnabled(enabled: Boolean) {
        // The selection is copied into a list before endSelection clears it, because the write
        // runs later on IO.
        setEnabled(selection.value.orEmpty().toList(), enabled)
        endSelection()
    }

    private fun setEnabled(packages: List<String>, enabled: Boolean) {
        // An explicit SEND or DO_NOT_SEND overrides the default action for these packages. DEFAULT
        // is never written here.
        val state = if (enabled) NotificationAppSendState.SEND else NotificationAppSendState.DO_NOT_SEND
        val updater: (NotificationAppConfig) -> NotificationAppConfig = { it.copy(sendState = state) }
        viewModelScope.launch(Dispatchers.IO) {
            // One transaction for the whole selection; when it fails, every row shows its stored state again.
            if (TwoValueTask(LinkedHashSet(packages), updater, 21).invoke() != true) packages.forEach { _rollbackPackage.tryEmit(it) }
        }
    }

    private fun writeDefaults(edit: android.content.SharedPreferences.Editor.() -> Unit) {
        // SharedPreferences.apply updates the in-memory values at once and writes to disk later,
        // so readDefaults right after it already sees the edit.
        GBApplication.getPrefs().preferences.edit().apply(edit).apply()
        defaults.value = readDefaults()
    }

    companion object {
        const val PREF_DEFAULT_ACTION = "notification_apps_default_action"
        const val PREF_MEDIA_IGNORES_LIST = "notification_apps_media_ignores_list"
        const val PREF_CALLS_IGNORE_LIST = "notification_apps_calls_ignore_list"

        /**
         * A missing or unknown stored action makes !! or valueOf throw inside runCatching, which
         * falls back to SEND. Both ignore flags default to true.
         */
        fun readDefaults(): NotificationAppListItem.Defaults {
            val prefs = GBApplication.getPrefs().preferences
            return NotificationAppListItem.Defaults(
                runCatching { NotificationDefaultAction.valueOf(prefs.getString(PREF_DEFAULT_ACTION, null)!!) }.getOrDefault(NotificationDefaultAction.SEND),
                prefs.getBoolean(PREF_MEDIA_IGNORES_LIST, true),
                prefs.getBoolean(PREF_CALLS_IGNORE_LIST, true),
            )
        }
    }
}
