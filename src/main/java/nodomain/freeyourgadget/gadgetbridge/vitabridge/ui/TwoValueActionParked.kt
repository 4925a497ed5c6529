/*
 * Branch 8 of TwoValueAction (TwoValueAction.kt), kept out of the build: it answers
 * the larger program's edit-text preference dialog (MaterialEditTextPreferenceDialogFragment),
 * which this program doesn't have. It goes back into invoke's when.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.coroutineScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.activities.gallery.GalleryViewModelDelete1
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.install.InstallManagerStart2
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.gadgetbridge.util.dialogs.MaterialEditTextPreferenceDialogFragment
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance.RebuildScope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup.ParsedWebhookConfig
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnosticsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDataOutletsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDevicesFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.ChoiceItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.DirectionDialog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeKeepAliveActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePermissionHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePermissionsView
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsGroupActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsTabFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.SavedTodayPlan
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayPreset
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayManagerSheet.Sheet
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWatchfaceActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackLoadResult
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetDataScopeLambda9
import nodomain.freeyourgadget.vitabridge.R

/**
 * Wraps two untyped values and a branch number as a no-argument function, so an action can be
 * stored and run later by calling invoke. Invoke picks its work from classId and casts first and
 * second back to the types that branch expects, so each value must be passed in the position its
 * branch reads. Branch 8 forwards a click from a dialog held by a VitaBridgeDialogs.Builder to an
 * edit-text preference dialog fragment.
 */
class TwoValueAction(private val first: Any?, private val second: Any?, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? {
        // Only classId 8 is handled, so any other byte throws NoWhenBranchMatchedException instead
        // of returning a value.
        return when (classId) {
            8.toByte() -> {
                // The cast throws ClassCastException when first is not the fragment, for example
                // if the two constructor arguments were swapped.
                val dialog = first as MaterialEditTextPreferenceDialogFragment
                val impl = second as VitaBridgeDialogs.Builder
                // The value -1 equals the platform's DialogInterface.BUTTON_POSITIVE constant, and
                // the builder's dialog is passed as the dialog the click came from.
                dialog.onClick(impl.dialog, -1)
                // This branch returns true instead of Unit, so the caller receives a Boolean.
                true
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
