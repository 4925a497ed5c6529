/*
 * Bundles the app list's rows with its filter, count and selection state.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

data class NotificationAppListUiState(
    val items: List<Any>?,
    val allowedCount: Int,
    val filter: NotificationAppListFilter,
    val selectionMode: Boolean,
    val selectedPackages: Set<String>,
    val visibleAppPackages: Set<String>
)
