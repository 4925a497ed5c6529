/*
 * Branches of RegexExternalSyntheticLambda1 (RegexExternalSyntheticLambda1.kt) kept out of the
 * build until the classes they call build (the database, device list and preferences debug
 * fragments, the install state machine's callbacks, workout value specs, the Stratos 4 Pro
 * notification frames; the debug page handlers, notification-app batch updates, the annotations
 * read and the theme listener removal, whose members are written in another form than called).
 * Each goes back into invoke's when.
 */
package nodomain.freeyourgadget.gadgetbridge

import android.content.SharedPreferences
import android.widget.NumberPicker
import androidx.fragment.app.FragmentActivity
import com.google.crypto.tink.PrimitiveSet
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardLayoutDebugFragment
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetPlacement
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DatabaseDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DeviceListDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.PreferencesDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppEditor
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.install.`InstallStateMachine$$ExternalSyntheticLambda0`
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.Stratos4ProSupport
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.chunkedFrames
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.queueFrames

class RegexExternalSyntheticLambda1(first: Any?, second: Any?, classId: Byte) : Function0<Any?> {
    @JvmField val `$r8$classId`: Byte = classId
    @JvmField val `f$0`: Any? = first
    @JvmField val `f$1`: Any? = second

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (`$r8$classId`.toInt()) {
            16 -> return DatabaseDebugFragment.handleSelection(`f$0` as DatabaseDebugFragment, `f$1` as String)
            17 -> return DeviceListDebugFragment.handleDevice(`f$0` as DeviceListDebugFragment, `f$1` as GBDevice)
            18 -> return PreferencesDebugFragment.handleDevice(`f$0` as PreferencesDebugFragment, `f$1` as GBDevice)
            23 -> {
                val fragmentActivity = `f$0` as FragmentActivity
                val notificationAppSettingsFragment = `f$1` as NotificationAppSettingsFragment
                // Launches the notification app editor, with the activity and this fragment each
                // wrapped in its own callback.
                NotificationAppEditor.launch(
                    onError = `InstallStateMachine$$ExternalSyntheticLambda0`(fragmentActivity, 14.toByte()),
                    loadConfigs = `InstallStateMachine$$ExternalSyntheticLambda0`(notificationAppSettingsFragment, 15.toByte()),
                )
                return Unit
            }
            25 -> {
                val numberPicker = `f$0` as NumberPicker
                val range = `f$1` as ValueSpec.Range
                // Clamps the picker value into the spec range. For example, with min 1 and max 10,
                // a value of 15 returns 10 and -2 returns 1. coerceIn throws if min is greater
                // than max.
                return numberPicker.value.coerceIn(range.min, range.max)
            }
            27 -> {
                // Splits the payload into frames with chunkedFrames and queues them on the device
                // support under the label "send notification".
                queueFrames(`f$0` as Stratos4ProSupport, "send notification", chunkedFrames(-80, -85, `f$1` as ByteArray))
                return Unit
            }
            // Cases 14 to 18 delegate to static handlers on the debug fragments, passing the
            // fragment and the captured item, and return the handler's result unchanged.
            14 -> return DashboardDebugFragment.handlePage(`f$0` as DashboardDebugFragment, `f$1` as Int?)
            15 -> return DashboardLayoutDebugFragment.handlePlacement(`f$0` as DashboardLayoutDebugFragment, `f$1` as WidgetPlacement)
            // Returns whatever NotificationAppRepository.update yields for this package and
            // updater function.
            20 -> return NotificationAppRepository.update(`f$0` as String, `f$1` as Function1<Any?, Any?>)
            21 -> {
                // Applies the update to every distinct package and stores the changes in one transaction;
                // false when the configs cannot be loaded or written
                val packageSet = `f$0` as LinkedHashSet<*>
                val updater = `f$1` as (NotificationAppConfig) -> NotificationAppConfig
                // The whole read-modify-write runs under the repository's monitor. Two batch
                // updates therefore cannot interleave and lose each other's changes.
                synchronized(NotificationAppRepository) {
                    // Collects the distinct non-blank packages into a list in iteration order. For
                    // example, packages a, b and c become [a, b, c].
                    val packages: List<*> = packageSet.asSequence()
                        .filter { (it as String).isNotBlank() }
                        .distinct()
                        .toList()
                    // An empty batch skips both loading and writing, and the branch still returns
                    // true.
                    if (!packages.isEmpty()) {
                        if (!NotificationAppRepository.ensureLoaded()) {
                            return false
                        }
                        val current = NotificationAppRepository.configsFlow.value as Map<String, NotificationAppConfig>
                        val updated = current.toMutableMap()
                        val changes = ArrayList<Pair<String, NotificationAppConfig>>()
                        for (packageName in packages as List<String>) {
                            val config = current[packageName]
                            // A package with no stored config gets a fresh NotificationAppConfig,
                            // so the updater always receives a non-null value.
                            val newConfig = updater.invoke(config ?: NotificationAppConfig(packageName)) as NotificationAppConfig
                            // Skips updates that change nothing: either an unstored package whose
                            // default config stays unconfigured, or a result equal to the stored
                            // config. For example, an updater that returns the config unchanged
                            // causes no write.
                            if (config == null && !newConfig.isConfigured() || newConfig == config) {
                                continue
                            }
                            changes.add(Pair(packageName, newConfig))
                            // Configured results are kept in the in-memory map and unconfigured
                            // ones are removed from it. The write loop mirrors this by writing or
                            // deleting the matching row.
                            if (newConfig.isConfigured()) {
                                updated[packageName] = newConfig
                                continue
                            }
                            updated.remove(packageName)
                        }
                        // With no changes, the database is never opened and nothing is published,
                        // yet the branch still returns true.
                        if (!changes.isEmpty()) {
                            try {
                                val handler: LockHandler = GBApplication.acquireDB()
                                try {
                                    // All writes and deletes share one transaction. endTransaction
                                    // in the finally block rolls everything back unless
                                    // setTransactionSuccessful was reached.
                                    handler.database.beginTransaction()
                                    try {
                                        handler.ensureNotClosed()
                                        val session = handler.session
                                        for (change in changes) {
                                            val packageName = change.first
                                            val config = change.second
                                            if (config.isConfigured()) {
                                                NotificationAppRepository.write(session, config)
                                                continue
                                            }
                                            // A row is deleted only when one exists for the
                                            // package. An unconfigured package with no row needs
                                            // no work.
                                            val entry = NotificationAppRepository.findRow(session, packageName)
                                            if (entry != null) {
                                                NotificationAppRepository.deleteRow(session, entry)
                                            }
                                        }
                                        handler.database.setTransactionSuccessful()
                                    } finally {
                                        handler.database.endTransaction()
                                    }
                                } catch (e: Throwable) {
                                    handler.close()
                                    throw e
                                }
                                handler.close()
                            } catch (e: Exception) {
                                // A failure while acquiring the handler, writing or committing
                                // ends here and returns false without publishing. The published
                                // configs therefore stay as they were loaded.
                                NotificationAppRepository.LOG.error("Failed to batch-update {} notification configs", changes.size, e)
                                return false
                            }
                            // Publishes only when the map really differs, and only after the
                            // commit succeeded, so observers stay in step with the stored rows.
                            if (updated != current) {
                                NotificationAppRepository.publish(updated)
                            }
                        }
                    }
                }
                return true
            }
            // Reads the current value from the PrimitiveSet's annotations supplier and passes it
            // to the captured callback. The callback's result is discarded.
            24 -> {
                (`f$0` as Function1<Any?, Any?>).invoke(((`f$1` as PrimitiveSet).annotations as Function0<*>).invoke())
                return Unit
            }
            else -> {
                val themeSettingsDataSource = `f$0` as ThemeSettingsDataSource
                val listener = `f$1` as SharedPreferences.OnSharedPreferenceChangeListener
                // Any unmatched id lands here. The listener is detached from the theme
                // preferences, so it receives no further change callbacks.
                themeSettingsDataSource.preferences.unregisterOnSharedPreferenceChangeListener(listener)
                return Unit
            }
        }
    }
}
