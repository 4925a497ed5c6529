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
import android.os.Build

import androidx.lifecycle.coroutineScope

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.time.LocalDate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup.ParsedWebhookConfig
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDataOutletsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment
import nodomain.freeyourgadget.vitabridge.R


/** Runs one of several small callbacks, chosen by [classId], on the two captured values. */
class ReaderRunnableLambda(private val first: Any?, private val second: Any?, private val classId: Byte) : () -> Any? {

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
            // The other branches stand in ReaderRunnableLambdaParked.kt until the screens they call build.
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
