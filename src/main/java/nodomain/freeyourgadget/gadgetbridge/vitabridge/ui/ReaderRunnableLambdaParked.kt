/*
 * Branches of ReaderRunnableLambda (ReaderRunnableLambda.kt) kept out of the build until the
 * screens and classes they call build (diagnostics, the Devices tab, keep-alive, Health Connect
 * rebuild, Today card manager, watch faces, workout detail, inbox scanner).
 * Each goes back into invoke's when.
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

class ReaderRunnableLambda(private val first: Any?, private val second: Any?, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            1.toByte() -> {
                val host = first as VitaBridgeDiagnosticsActivity
                val runnable = second as () -> Unit
                // The action runs only while the diagnostics host is not busy; otherwise the call
                // does nothing.
                if (!host.busy) {
                    runnable.invoke()
                }
                Unit
            }
            2.toByte() -> {
                val detail = first as LinearLayout
                val detailToggle = second as Ref.ObjectRef<*>
                // true when the detail section is about to be shown
                val visible = detail.visibility != View.VISIBLE
                // Flips between VISIBLE and GONE; an INVISIBLE section counts as hidden and
                // becomes VISIBLE.
                detail.visibility = if (visible) View.VISIBLE else View.GONE
                (detailToggle.element as TextView)
                        .setText(if (visible) R.string.vb_diagnostics_collapse else R.string.vb_diagnostics_expand)
                Unit
            }
            7.toByte() -> {
                val fragment = first as VitaBridgeDevicesFragment
                val address = second as String
                // Drops the wake countdown for this device address, then redraws the card and, if
                // a device sheet is open, refreshes it.
                fragment.wakeCountdownJobs.remove(address)
                fragment.renderMyDevicesCard()
                fragment.refreshDeviceSheet?.invoke()
                Unit
            }
            8.toByte() -> {
                val dialog = first as MaterialEditTextPreferenceDialogFragment
                val impl = second as VitaBridgeDialogs.Builder
                dialog.onClick(impl.dialog, -1)
                // This branch returns true instead of Unit, so the caller receives a Boolean.
                true
            }
            9.toByte() -> {
                val host = first as VitaBridgeHealthConnectActivity
                val rebuild = second as RebuildScope
                // Queues the rebuild for the given scope through the activity's runWhenIdle.
                host.runWhenIdle(GalleryViewModelDelete1(host, rebuild, null, 3))
                Unit
            }
            10.toByte() -> {
                val host = first as VitaBridgeKeepAliveActivity
                var candidates = second as List<GBDevice>
                // Below API 26 nothing happens, because companion device association needs that
                // level.
                if (Build.VERSION.SDK_INT >= 26) {
                    val filtered = ArrayList<GBDevice>()
                    for (device in candidates) {
                        val address = device.address
                        // Keeps only devices with a non-blank address that are not yet
                        // companion-associated.
                        if (address != null && !address.isBlank()
                                && !CompanionDeviceUtil.isCompanionAssociated(host, device.address)) {
                            filtered.add(device)
                        }
                    }
                    // If no device passes the filter, the full candidate list is used instead.
                    if (filtered.isNotEmpty()) {
                        candidates = filtered
                    }
                    // Exactly one candidate starts association at once; any other count, including
                    // zero, opens a single-choice list of alias names.
                    if (candidates.size == 1) {
                        host.startCompanionAssociation(candidates.first())
                    } else {
                        val title = host.getText(R.string.vb_ui_s_0f48b082)
                        val items = candidates.map { ChoiceItem(it.aliasOrName, null) }
                        VitaBridgeDialogs.showSingleChoice(host, title, items,
                                onSelected = WidgetDataScopeLambda9(host, candidates, 6))
                    }
                }
                Unit
            }
            11.toByte() -> {
                val host = first as VitaBridgeKeepAliveActivity
                val permission = second as GBPermission
                // Cancels pending requests in the queue before asking for this permission.
                host.requestQueue.cancel()
                permission.request(host)
                Unit
            }
            22.toByte() -> {
                val sheet = first as Sheet
                val saved = second as SavedTodayPlan
                val plans = sheet.plans
                val id = saved.id
                var selection = sheet.selection
                // Copies every saved plan except the one being deleted.
                val remaining = ArrayList<SavedTodayPlan>()
                for (plan in plans) {
                    if (plan.id != id) {
                        remaining.add(plan)
                    }
                }
                // the deleted plan was selected: fall back to the next plan or the default preset
                if (remaining.size != plans.size && selection == "plan:" + id) {
                    // For example, with plans a and b and selection "plan:a", deleting a leaves
                    // [b], so the selection becomes "plan:b"; if nothing remains, the WALKER
                    // preset value is used instead. If the id was not in the list, the selection
                    // stays as it is.
                    val next = remaining.firstOrNull()
                    selection = if (next != null) {
                        "plan:" + next.id
                    } else {
                        VitaBridgeTodayLayoutEngine.prefValue(TodayPreset.WALKER)
                    }
                }
                val prefs = sheet.prefs
                // Saves the new selection and remaining plans with the flag set to false, and also
                // marks the preset hint as dismissed.
                prefs.saveTodayLayout(selection, remaining, false)
                prefs.prefs.edit().putBoolean("vitabridge_today_preset_hint_dismissed", true).apply()
                // The sheet's cached layout is updated after saving, so its display and the
                // onChanged callback see the new state.
                sheet.layout = Pair(selection, remaining)
                sheet.showSelection()
                sheet.onChanged?.invoke()
                Unit
            }
            23.toByte() -> {
                val file = first as File
                val host = second as VitaBridgeWatchfaceActivity
                // The preview and its stored title key are removed only when the file was really
                // deleted; a failed delete shows a message.
                if (file.delete()) {
                    host.previews.remove(file)
                    val name = file.name
                    host.getSharedPreferences("vitabridge_watchfaces", 0).edit()
                            .remove("libtitle:" + name).apply()
                } else {
                    host.message(host.getString(R.string.vb_r2_dev_wf_delete_package_failed))
                }
                // Redraws the list whether or not the delete succeeded.
                host.`render$3`()
                Unit
            }
            24.toByte() -> {
                val host = first as VitaBridgeWorkoutDetailActivity
                val result = second as TrackLoadResult
                // The result must be a ConsentRequired; any other TrackLoadResult throws
                // ClassCastException here. Its session id is passed to the exercise route
                // launcher.
                host.exerciseRouteLauncher.launch((result as TrackLoadResult.ConsentRequired).hcSessionId)
                Unit
            }
            25.toByte() -> {
                val context = first as Context
                val uri = second as Uri
                // Returns the bounded bytes from the URI, or null when the resolver returns no
                // stream. use closes the stream even if the read throws.
                context.contentResolver.openInputStream(uri)?.use {
                    VitaBridgeWorkoutInboxScanner.readBoundedBytes(it)
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
