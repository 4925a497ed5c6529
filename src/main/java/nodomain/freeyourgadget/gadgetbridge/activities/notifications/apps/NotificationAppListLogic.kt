/*
 * Builds the rows of the notification app list from the installed apps, the stored configs, the
 * search text, the list filter and the selection, and the chips that sum up an app's config.
 */
@file:JvmName("NotificationAppListLogicKt")

package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterMode
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppOverrides
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRules
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppSendState
import nodomain.freeyourgadget.vitabridge.R

/** The package name under which the defaults for all apps are stored. */
const val ALL_APPS_PACKAGE = "*"

/**
 * The defaults card, the All apps row and, under one section title, a row per installed or
 * configured app that passes [filter] and matches [query], the most important apps first.
 */
fun buildNotificationAppListItems(
    context: Context,
    installed: List<InstalledApp>,
    configs: Map<String, NotificationAppConfig>,
    query: String,
    defaults: NotificationAppListItem.Defaults,
    filter: NotificationAppListFilter,
    selectionMode: Boolean,
    selected: Set<String>,
): List<NotificationAppListItem> {
    val installedByPackage = installed.associateByTo(LinkedHashMap()) { it.packageName }
    val packages = (installedByPackage.keys + configs.keys).filter { it != ALL_APPS_PACKAGE }
    val visible = packages.filterTo(HashSet()) { pkg ->
        val config = configs[pkg]
        when (filter) {
            NotificationAppListFilter.ALL -> true
            NotificationAppListFilter.ALLOWED -> NotificationAppRules.resolveState(config?.sendState, defaults.defaultAction)
            NotificationAppListFilter.BLOCKED -> !NotificationAppRules.resolveState(config?.sendState, defaults.defaultAction)
            NotificationAppListFilter.CUSTOMIZED -> config?.isConfigured == true
        }
    }
    val toRow = NotificationAppListRowMapper(installedByPackage, configs, query.trim(), visible, defaults, filter, selectionMode, selected)
    @Suppress("UNCHECKED_CAST")
    val apps = packages.mapNotNull { toRow.invoke(it) as NotificationAppListItem.App? }
        .sortedWith(NotificationAppListPriorityComparator() as Comparator<NotificationAppListItem.App>)
    return buildList {
        add(defaults)
        add(NotificationAppListItem.AllApps(configs[ALL_APPS_PACKAGE]))
        add(NotificationAppListItem.Section(context.getString(R.string.vb_notif_section_apps, apps.size)))
        addAll(apps)
    }
}

/** The packages of the app rows among [items]. */
fun visibleAppPackages(items: List<NotificationAppListItem>): Set<String> =
    items.filter { NotificationAppListAppRowFilter.INSTANCE.invoke(it) as Boolean }
        .mapTo(LinkedHashSet()) { (it as NotificationAppListItem.App).packageName }

/** Short labels of what [config] sets: the send state, the filter, replacements and overrides. */
fun notificationAppChips(context: Context, config: NotificationAppConfig?): ArrayList<String> {
    val chips = ArrayList<String>()
    if (config == null) return chips
    when (config.sendState) {
        NotificationAppSendState.SEND -> chips.add(context.getString(R.string.vb_notif_chip_always))
        NotificationAppSendState.DO_NOT_SEND -> chips.add(context.getString(R.string.vb_notif_chip_never))
        NotificationAppSendState.DEFAULT -> Unit
    }
    if (config.filter.mode != NotificationAppFilterMode.OFF) chips.add(context.getString(config.filter.mode.label))
    if (config.replacements.isNotEmpty()) {
        chips.add(context.resources.getQuantityString(R.plurals.notification_apps_replacement_count, config.replacements.size, config.replacements.size))
    }
    if (config.overrides != NotificationAppOverrides()) chips.add(context.getString(R.string.vb_notif_chip_overrides))
    return chips
}
