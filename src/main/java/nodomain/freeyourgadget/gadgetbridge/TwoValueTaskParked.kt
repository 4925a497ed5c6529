/*
 * Branches of TwoValueTask (TwoValueTask.kt) kept out of the
 * build until the classes they call build (the database, device list and preferences debug
 * fragments, the install state machine's callbacks, workout value specs, the Stratos 4 Pro
 * notification frames; the annotations read and the theme listener removal, whose members are
 * written in another form than called). Each goes back into invoke's when. 14 and 15 are second
 * copies of the dashboard debug fragments' inline click lambdas, 20 of NotificationAppRepository.update.
 */
package nodomain.freeyourgadget.gadgetbridge

import android.content.SharedPreferences
import android.widget.NumberPicker
import androidx.fragment.app.FragmentActivity
import com.google.crypto.tink.PrimitiveSet
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardLayoutDebugFragment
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

class TwoValueTask(first: Any?, second: Any?, classId: Byte) : Function0<Any?> {
    @JvmField val classId: Byte = classId
    @JvmField val first: Any? = first
    @JvmField val second: Any? = second

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId.toInt()) {
            16 -> return DatabaseDebugFragment.handleSelection(first as DatabaseDebugFragment, second as String)
            17 -> return DeviceListDebugFragment.handleDevice(first as DeviceListDebugFragment, second as GBDevice)
            18 -> return PreferencesDebugFragment.handleDevice(first as PreferencesDebugFragment, second as GBDevice)
            23 -> {
                val fragmentActivity = first as FragmentActivity
                val notificationAppSettingsFragment = second as NotificationAppSettingsFragment
                // Launches the notification app editor, with the activity and this fragment each
                // wrapped in its own callback.
                NotificationAppEditor.launch(
                    onError = `InstallStateMachine$$ExternalSyntheticLambda0`(fragmentActivity, 14.toByte()),
                    loadConfigs = `InstallStateMachine$$ExternalSyntheticLambda0`(notificationAppSettingsFragment, 15.toByte()),
                )
                return Unit
            }
            25 -> {
                val numberPicker = first as NumberPicker
                val range = second as ValueSpec.Range
                // Clamps the picker value into the spec range. For example, with min 1 and max 10,
                // a value of 15 returns 10 and -2 returns 1. coerceIn throws if min is greater
                // than max.
                return numberPicker.value.coerceIn(range.min, range.max)
            }
            27 -> {
                // Splits the payload into frames with chunkedFrames and queues them on the device
                // support under the label "send notification".
                queueFrames(first as Stratos4ProSupport, "send notification", chunkedFrames(-80, -85, second as ByteArray))
                return Unit
            }
            // Cases 14 to 18 delegate to static handlers on the debug fragments, passing the
            // fragment and the captured item, and return the handler's result unchanged.
            14 -> return DashboardDebugFragment.handlePage(first as DashboardDebugFragment, second as Int?)
            15 -> return DashboardLayoutDebugFragment.handlePlacement(first as DashboardLayoutDebugFragment, second as WidgetPlacement)
            // Returns whatever NotificationAppRepository.update yields for this package and
            // updater function.
            20 -> return NotificationAppRepository.update(first as String, second as Function1<Any?, Any?>)
            // Reads the current value from the PrimitiveSet's annotations supplier and passes it
            // to the captured callback. The callback's result is discarded.
            24 -> {
                (first as Function1<Any?, Any?>).invoke(((second as PrimitiveSet).annotations as Function0<*>).invoke())
                return Unit
            }
            else -> {
                val themeSettingsDataSource = first as ThemeSettingsDataSource
                val listener = second as SharedPreferences.OnSharedPreferenceChangeListener
                // Any unmatched id lands here. The listener is detached from the theme
                // preferences, so it receives no further change callbacks.
                themeSettingsDataSource.preferences.unregisterOnSharedPreferenceChangeListener(listener)
                return Unit
            }
        }
    }
}
