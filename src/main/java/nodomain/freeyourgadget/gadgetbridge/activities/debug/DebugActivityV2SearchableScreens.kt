/*
 * The debug screens that DebugActivityV2 lists and searches, reached as
 * DebugActivityV2.searchableScreens().
 */
package nodomain.freeyourgadget.gadgetbridge.activities.debug

import android.os.Build
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$1` as CompanionScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$1` as NotificationsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$2` as CallsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$3` as MusicScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$4` as WeatherScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$5` as NavigationScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$6` as DatabaseScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$7` as PreferencesScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$8` as DashboardScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$9` as WidgetsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$10` as LocationScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$11` as HealthConnectScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$12` as OtherActionsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$13` as InternetHelperScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DebugActivityV2.SearchableScreen
import nodomain.freeyourgadget.vitabridge.R

// Debug screens in a fixed order, each pairing a preference XML with a title string and
// its screen object; the companion pairing screen is appended last, and only on API level
// 26 and above.
fun DebugActivityV2.Companion.searchableScreens(): ArrayList<SearchableScreen> {
    // This is a mutable ArrayList so that the version-dependent entry can be appended below. These
    // thirteen entries always come first and in this order. Each third argument is the screen's
    // INSTANCE object, passed as the factory that makes its page. Calling screen.screen() on an
    // entry invokes it. Unlike DebugActivityV2.screens(), which holds only the dashboard entry,
    // this list covers all thirteen areas.
    val screens = arrayListOf(
        SearchableScreen(
            R.xml.debug_preferences_notifications, R.string.menuitem_notifications,
            NotificationsScreen.INSTANCE
        ),
        SearchableScreen(R.xml.debug_preferences_calls, R.string.phone_calls, CallsScreen.INSTANCE),
        SearchableScreen(R.xml.debug_preferences_music, R.string.menuitem_music, MusicScreen.INSTANCE),
        SearchableScreen(R.xml.debug_preferences_weather, R.string.menuitem_weather, WeatherScreen.INSTANCE),
        SearchableScreen(
            R.xml.debug_preferences_navigation, R.string.pref_header_navigation,
            NavigationScreen.INSTANCE
        ),
        SearchableScreen(R.xml.debug_preferences_database, R.string.database, DatabaseScreen.INSTANCE),
        SearchableScreen(R.xml.debug_preferences_preferences, R.string.menuitem_settings, PreferencesScreen.INSTANCE),
        SearchableScreen(
            R.xml.debug_preferences_dashboard, R.string.bottom_nav_dashboard,
            DashboardScreen.INSTANCE
        ),
        SearchableScreen(R.xml.debug_preferences_widgets, R.string.menuitem_widgets, WidgetsScreen.INSTANCE),
        SearchableScreen(
            R.xml.debug_preferences_location, R.string.pref_header_location,
            LocationScreen.INSTANCE
        ),
        SearchableScreen(
            R.xml.debug_preferences_health_connect, R.string.healthconnect_settings,
            HealthConnectScreen.INSTANCE
        ),
        SearchableScreen(
            R.xml.debug_preferences_other_actions, R.string.debug_other_actions,
            OtherActionsScreen.INSTANCE
        ),
        SearchableScreen(
            R.xml.debug_preferences_internethelper, R.string.prefs_internet_helper_title,
            InternetHelperScreen.INSTANCE
        )
    )
    // Worked count: below API level 26 the caller gets 13 screens; at 26 or higher it gets 14.
    if (Build.VERSION.SDK_INT >= 26) {
        // This is appended after the fixed entries, so the companion pairing screen is last
        // whenever it is present. The positions of the other thirteen entries are the same on
        // every version.
        screens.add(
            SearchableScreen(
                R.xml.debug_preferences_companion, R.string.companion_pairing_request_title,
                CompanionScreen.INSTANCE
            )
        )
    }
    // A new list is built on every call, so a caller may sort or change it without affecting any
    // other caller.
    return screens
}
