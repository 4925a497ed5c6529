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
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig

object NotificationAppEditor {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Single-threaded dispatcher so config writes never overlap
    val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Emits a single snapshot per collection, so collectors see fresh data only when they collect
     * again.
     */
    val configs: Flow<List<NotificationAppConfig>> = flow {
        emit(NotificationAppsRepository.loadAppConfigs())
    }.flowOn(Dispatchers.IO)

    fun update(
        packageName: String,
        onSave: () -> Unit,
        update: (NotificationAppConfig) -> NotificationAppConfig
    ) {
        // Every config is kept and only the one with the matching package is replaced; if none
        // matches, the same list is saved unchanged.
        launch(
            loadConfigs = {
                NotificationAppsRepository
                    .loadAppConfigs()
                    .map { config ->
                        if (config.packageName == packageName) {
                            update(config.normalized())
                        } else {
                            config
                        }
                    }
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
                val configs = withContext(dispatcher) { loadConfigs() }

                withContext(dispatcher) {
                    NotificationAppsRepository.saveAppConfigs(configs)
                }
            } catch (e: Exception) {
                onError()
                return@launch
            }

            onSave()
        }
    }
}
