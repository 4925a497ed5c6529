/*
 * Loads and rewrites the stored per-app notification configs in the background. Reads go through
 * the configs flow, while edits go through update, which builds a full new list and hands it to
 * launch. launch loads and saves on a one-thread dispatcher, then reports back on the main thread.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilter
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppReplacement
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository

object NotificationAppEditor {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Single-threaded dispatcher so config writes never overlap
    val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Emits the stored configs when collected and again after every save, so collectors show each
     * change.
     */
    val configs: Flow<List<NotificationAppConfig>> = NotificationAppRepository.configsFlow
        .onStart { NotificationAppRepository.ensureLoaded() }
        .map { it.values.toList() }
        .flowOn(Dispatchers.IO)

    @JvmStatic
    fun update(
        packageName: String,
        onSave: () -> Unit,
        update: NotificationAppConfig.() -> NotificationAppConfig
    ) {
        // Every config is kept and only the one with the matching package is replaced; a package
        // with no stored config starts from a fresh one.
        launch(
            loadConfigs = {
                val configs = NotificationAppRepository.loadAppConfigs()
                configs.filter { it.packageName != packageName } +
                    (configs.firstOrNull { it.packageName == packageName } ?: NotificationAppConfig(packageName)).normalized().update()
            },
            onSave = onSave
        )
    }

    fun launch(
        onSave: () -> Unit = {},
        onError: () -> Unit = {},
        loadConfigs: () -> List<NotificationAppConfig>
    ) {
        // Callbacks run on the scope's main dispatcher; any exception from loading or saving calls
        // onError and skips onSave.
        scope.launch {
            try {
                withContext(dispatcher) {
                    val configs = loadConfigs()
                    NotificationAppRepository.saveAppConfigs(configs)
                }
            } catch (e: Exception) {
                onError()
                return@launch
            }

            onSave()
        }
    }

    /** Sets the filter entry at [index], or adds it for -1. */
    @JvmStatic
    fun setFilterEntry(config: NotificationAppConfig, index: Int, entry: String): NotificationAppConfig =
        config.copy(filter = config.filter.copy(entries =
            if (index < 0) config.filter.entries + entry
            else config.filter.entries.mapIndexed { i, old -> if (i == index) entry else old }))

    /** Removes the package's stored config, so it follows the defaults again. */
    fun reset(packageName: String, onSave: () -> Unit = {}) = launch(onSave = onSave) {
        NotificationAppRepository.loadAppConfigs().filter { it.packageName != packageName }
    }

    suspend fun getReplacements(packageName: String): List<NotificationAppReplacement> = withContext(dispatcher) {
        NotificationAppRepository.loadAppConfigs().firstOrNull { it.packageName == packageName }?.replacements.orEmpty()
    }

    /** Deletes the rule at [position] of the screen's app; the screen's list follows [configs]. */
    fun deleteReplacement(activity: NotificationAppReplacementsActivity, position: Int) {
        update(activity.appPackageName, {}) {
            copy(replacements = replacements.filterIndexed { index, _ -> index != position })
        }
    }
}

/** The filter of the package's config, a fresh one's when none is stored. */
fun List<NotificationAppConfig>.app(packageName: String): NotificationAppFilter? =
    (firstOrNull { it.packageName == packageName } ?: NotificationAppConfig(packageName)).filter
