/*
 * Holds one device app's package name, label and system-app flag.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

data class InstalledApp(
    val packageName: String,
    val label: String,
    val system: Boolean
)
