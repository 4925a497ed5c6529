/*
 * Dispatches many small callbacks through one function object. The byte classId picks a branch in
 * invoke, which casts the two captured values to the types that branch needs and acts on them.
 * Most branches return Unit, but branch 8 returns true and branch 25 returns the bytes it read, or
 * null. If classId and the captured values do not match, the first cast throws
 * ClassCastException.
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

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance.RebuildScope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup.ParsedWebhookConfig
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnosticsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDataOutletsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs.ChoiceItem
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.SavedTodayPlan
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayPreset
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayManagerSheet.Sheet
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackLoadResult
import nodomain.freeyourgadget.vitabridge.R


/** Runs one of several small callbacks, chosen by [classId], on the two captured values. */
class TwoValueAction(private val first: Any?, private val second: Any?, private val classId: Byte) : () -> Any? {

    /**
     * Builds the share-text callback (classId 21), capturing only context and text; the fragment
     * argument is not stored.
     */
    constructor(fragment: VitaBridgeTodayFragment, context: Context, text: String) : this(context, text, 21)

    /**
     * Selects the branch by classId and returns its result, so callers that need a value (branches
     * 8 and 25) read it from here.
     */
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
            3.toByte() -> {
                val onSelect = first as (LocalDate) -> Unit
                val picker = second as Ref.ObjectRef<*>
                // Reports today's date to the caller before closing the picker.
                onSelect.invoke(LocalDate.now())
                (picker.element as BottomSheetDialog?)?.dismiss()
                Unit
            }
            4.toByte() -> {
                val context = first as VitaBridgeDataOutletsActivity
                val kind = second as String
                // Queues the given kind through the UI helper with the flag set to false.
                VitaBridgeUiHelpers.enqueue(context, kind, false)
                Unit
            }
            5.toByte() -> {
                val host = first as VitaBridgeDataOutletsActivity
                val config = second as ParsedWebhookConfig
                // Starts the webhook setup coroutine on the activity's lifecycle scope, so it is
                // cancelled when that lifecycle is destroyed.
                host.lifecycle.coroutineScope.launch { host.applyWebhookQuickSetup(config) }
                Unit
            }
            6.toByte() -> {
                val prefs = first as VitaBridgePrefs
                val url = second as String
                // Runs before the new URL is stored, so the trimmed URL is written after whatever
                // this call clears.
                prefs.clearCloudWebhook()
                prefs.prefs.edit().putString("vitabridge_webhook_url", url.trim()).apply()
                // Resets the stored changes token for the webhook.
                prefs.setChangesToken("webhook", null)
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
            9.toByte() -> {
                val host = first as VitaBridgeHealthConnectActivity
                val rebuild = second as RebuildScope
                // Queues the rebuild for the given scope through the activity's runWhenIdle.
                host.runWhenIdle { host.rebuildHealthConnectScope(rebuild) }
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
                                onSelect = { host.startCompanionAssociation(candidates[it]) })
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
            12.toByte() -> {
                val host = first as VitaBridgeMetricDetailActivity
                val day = second as LocalDate
                // Moves the metric detail screen to the chosen day.
                host.selectDate(day)
                Unit
            }
            13.toByte() -> {
                val opened = first as Ref.BooleanRef
                val failure = second as Runnable
                // Marks the attempt as handled before running the failure callback, so code that
                // checks the flag later sees true.
                opened.element = true
                failure.run()
                Unit
            }
            14.toByte() -> {
                val opened = first as Ref.BooleanRef
                val activity = second as Activity
                // The flag records whether opening the app info screen succeeded.
                opened.element = VitaBridgePermissionHelper.openAppInfo(activity)
                Unit
            }
            15.toByte() -> {
                val host = first as VitaBridgePermissionsView
                val permission = second as GBPermission
                // Same order as branch 11: cancel the queue, then request through the view's
                // activity.
                host.queue.cancel()
                permission.request(host.activity)
                Unit
            }
            16.toByte() -> {
                val ctx = first as VitaBridgeSettingsGroupActivity
                val entry = second as Entry
                // Opens the page for the chosen settings search entry.
                openSearchEntry(ctx, entry)
                Unit
            }
            17.toByte() -> {
                val ctx = first as VitaBridgeSettingsGroupActivity
                val id = second as String
                // Shows the picker with this id, using the group activity as context.
                VitaBridgeDialogs.showPicker(ctx, id)
                Unit
            }
            18.toByte() -> {
                val host = first as VitaBridgeSettingsSearchActivity
                val entry = second as Entry
                // Routes by the ordinal of the entry's destination; an ordinal outside 0 to 3
                // throws NoWhenBranchMatchedException.
                when (entry.destination.ordinal) {
                    0 -> {
                        // Ordinal 0 returns to the caller with RESULT_OK (-1) and the entry name,
                        // then closes the search screen.
                        host.setResult(-1, Intent().putExtra("vb_settings_search_entry", entry.name))
                        host.finish()
                    }
                    1 -> openSearchEntry(host, entry)
                    2 -> {
                        // Ordinal 2 opens the settings group screen in advanced mode, passing the
                        // entry name so that screen can find it.
                        val intent = Intent(host, VitaBridgeSettingsGroupActivity::class.java)
                        intent.putExtra("vb_settings_group_mode", "advanced")
                        host.startActivity(intent.putExtra("vb_settings_search_entry", entry.name))
                    }
                    3 -> openSearchEntry(host, entry)
                    else -> throw NoWhenBranchMatchedException()
                }
                Unit
            }
            19.toByte() -> {
                val host = first as VitaBridgeSettingsTabFragment
                val entry = second as Entry
                // Uses the fragment's context, which throws if the fragment is not attached.
                openSearchEntry(host.requireContext(), entry)
                Unit
            }
            20.toByte() -> {
                val host = first as VitaBridgeSettingsTabFragment
                val id = second as String
                val dialogs = VitaBridgeDialogs
                // requireActivity throws if the fragment has been detached.
                dialogs.showPicker(host.requireActivity(), id)
                Unit
            }
            21.toByte() -> {
                val context = first as Context
                val text = second as String
                // Shares the captured text from the captured context.
                VitaBridgeTodayFragment.shareText(context, text)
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
                    with(VitaBridgeWorkoutInboxScanner) { it.readBoundedBytes() }
                }
            }
            // The other branches stand in TwoValueActionParked.kt until the screens they call build.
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
                host.render()
                Unit
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
