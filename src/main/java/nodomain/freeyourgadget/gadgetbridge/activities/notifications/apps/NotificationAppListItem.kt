/*
 * Models the rows of the notification app list: one Defaults row for the default settings, the
 * All apps row, section titles and one App row per package, each with an id that tells rows apart.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationDefaultAction

sealed interface NotificationAppListItem {
    val id: String

    data class App(
        val packageName: String,
        val label: String,
        val installed: Boolean,
        val config: NotificationAppConfig?,
        val effectiveEnabled: Boolean,
        val selectionMode: Boolean,
        val selected: Boolean,
    ) : NotificationAppListItem {
        /**
         * The app_ prefix keeps app ids from ever equaling the fixed defaults id.
         */
        override val id: String
            get() = "app_$packageName"
    }

    data class AllApps(val config: NotificationAppConfig?) : NotificationAppListItem {
        override val id: String
            get() = "all_apps"
    }

    data class Section(val title: String) : NotificationAppListItem {
        override val id: String
            get() = "section_$title"
    }

    data class Defaults(
        val defaultAction: NotificationDefaultAction,
        val mediaIgnoresList: Boolean,
        val callsIgnoreList: Boolean
    ) : NotificationAppListItem {
        override val id: String
            get() = "defaults"
    }
}
