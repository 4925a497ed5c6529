/*
 * The keep-alive screen: what the phone must allow so that the app keeps running and stays
 * connected in the background. It lists the checks of VitaBridgeDialogs.evaluateFull (Bluetooth,
 * notifications, battery optimisation, notification access and its binding, background use),
 * each with the KeepAliveAction that fixes it, and the two manual steps the user confirms
 * (autostart, locking the app in the recent apps). The checks are read again on every resume,
 * on every change of the listener binding and after each manual confirmation.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.util.permissions.PermissionRequestQueue
import nodomain.freeyourgadget.vitabridge.R

/**
 * Shows what still keeps the app from running in the background and lets the user fix each item.
 * onCreate builds the summary, a grant-all button and an empty checks container. refreshChecks
 * reads the status in a coroutine, and render rebuilds every row from that status, with each fix
 * button running KeepAliveAction by number. The companion association keeps its device, in-flight
 * flag and timeout job together, and clearCompanionAssociationInFlight resets all three.
 */
class VitaBridgeKeepAliveActivity : AppCompatActivity() {
    val requestQueue = PermissionRequestQueue(true)

    /** The core permissions this phone offers, in the catalog's order (KeepAliveAction's last branch). */
    @Suppress("UNCHECKED_CAST")
    val corePermissions: List<GBPermission> by lazy(KeepAliveAction(this, 12) as () -> List<GBPermission>)

    /** True from the association request until its result, its failure or the 25 s timeout. */
    var companionAssociationInFlight = false
        private set
    /**
     * The timeout is cancelled and dropped when the association ends, so it cannot fire after
     * that.
     */
    private var associationTimeout: Job? = null
    /**
     * The device whose chooser is open; the result handler needs it, and it is null while no
     * association is in flight.
     */
    private var associating: GBDevice? = null
    /**
     * The launcher is registered during construction, since the result API needs that before the
     * activity starts. Only an accepted chooser with a device still recorded goes on to
     * KeepAliveRunnable. A cancelled chooser, or one whose device was already cleared, clears the
     * in-flight state and rereads the checks.
     */
    private val associationResult = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val device = associating
        if (result.resultCode == RESULT_OK && device != null) {
            KeepAliveRunnable(this, device.address, device, 0).run()
        } else {
            clearCompanionAssociationInFlight(refresh = true)
        }
    }

    /**
     * Both views are set in onCreate, and render writes to both, so no refresh may run before it.
     */
    private lateinit var summary: TextView
    private lateinit var checks: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // This call runs before super.onCreate, so whatever it sets is in place before the base
        // class creates any views.
        VitaBridgeTheme.apply(this, true)
        super.onCreate(savedInstanceState)
        val page = VitaBridgePageScaffold.attach(this, getString(R.string.vb_keepalive_title))
        summary = VitaBridgeDialogs.label(this, "", 13f, R.color.vb_ink2, false).apply {
            setPadding(dp(4), 0, dp(4), dp(12))
        }
        page.content.addView(summary)
        page.content.addView(VitaBridgeButtons.full(this, getString(R.string.vb_keepalive_grant_all), onClick = action(1)))
        checks = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.content.addView(checks)
        // The watcher runs in the activity's lifecycle scope, which ends when the activity is
        // destroyed.
        lifecycleScope.launch { watchListenerBindingWhileStarted() }
    }

    override fun onResume() {
        super.onResume()
        // The permission queue resumes first, then the checks are read again, so the screen
        // reflects anything changed in system settings while the user was away.
        requestQueue.resume(this)
        refreshChecks(manual = false)
    }

    /**
     * Reads the checks again and redraws the screen; [manual] is true when the user changed a
     * manual step here.
     */
    fun refreshChecks(manual: Boolean) {
        // Each call starts its own coroutine, so overlapping refreshes each redraw in full and the
        // last to finish wins.
        lifecycleScope.launch {
            val status = VitaBridgeDialogs.evaluateFull(this@VitaBridgeKeepAliveActivity)
            val manualPending = VitaBridgeDialogs.evaluateManualPendingCount(this@VitaBridgeKeepAliveActivity)
            render(status, manualPending)
            // Only a change the user made here is read aloud, not the routine refresh on resume.
            if (manual) summary.announceForAccessibility(summary.text)
        }
    }

    private fun render(status: VitaBridgeKeepAliveHelper.CheckStatus, manualPending: Int) {
        // System checks and unconfirmed manual steps count together: two failing checks and one
        // open manual step give 3 for the plural string.
        val pending = status.getPendingCount() + manualPending
        summary.text = if (pending == 0) getString(R.string.vb_keepalive_all_done)
            else resources.getQuantityString(R.plurals.vb_keepalive_pending, pending, pending)
        // Every render builds the rows from scratch; without this, they would pile up on each
        // refresh.
        checks.removeAllViews()
        val box = section(R.string.vb_keepalive_section_permissions)
        // The last argument is the KeepAliveAction id that the row's fix button runs.
        check(box, R.string.permission_bluetooth_title, status.bluetoothOk, 0)
        check(box, R.string.permission_notifications_title, status.postNotificationsOk, 9)
        check(box, R.string.permission_battery_title, status.batteryOptimizationIgnored, 10)
        check(box, R.string.permission_listener_title, status.notificationListenerOk, 5)
        // The binding row appears only once notification access is granted, and its fix button has
        // a reconnect label.
        if (status.notificationListenerOk) {
            check(box, R.string.vb_keepalive_listener_bound, status.notificationListenerBound, 6, R.string.vb_keepalive_reconnect)
        }
        check(box, R.string.vb_keepalive_background, status.hcBackgroundReadOk, 7)
        val devices = GBApplication.app().deviceManager.devices
        // The link row appears only when the device manager holds at least one device.
        if (devices.isNotEmpty()) {
            addDivider(box)
            box.addView(actionRow(this, getString(R.string.vb_keepalive_link_title), getString(R.string.vb_keepalive_link),
                onAction = { TwoValueAction(this, devices, 10).invoke() }).root)
        }

        // Both confirmation flags default to false, so a step the user never confirmed shows as
        // not done.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val dpOf: (Int) -> Number = { dp(it) }
        // The autostart card has an open-settings button (action 2) and a done toggle (action 3);
        // it fills the width and wraps its height.
        checks.addView(buildManualCard(
            dpOf,
            getString(R.string.vb_keepalive_autostart_title),
            getString(R.string.vb_keepalive_autostart_subtitle),
            getString(R.string.vb_keepalive_manual_disclaimer),
            prefs.getBoolean("vitabridge_keepalive_autostart_confirmed", false),
            getString(R.string.vb_keepalive_open_settings),
            action(2),
            confirmLabel(prefs.getBoolean("vitabridge_keepalive_autostart_confirmed", false)),
            action(3),
        ), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        // The recents card has no settings button, only the done toggle (action 4).
        checks.addView(buildManualCard(
            dpOf,
            getString(R.string.vb_keepalive_recents_title),
            getString(R.string.vb_keepalive_recents_subtitle),
            getString(R.string.vb_keepalive_manual_disclaimer),
            prefs.getBoolean("vitabridge_keepalive_recents_lock_confirmed", false),
            null,
            null,
            confirmLabel(prefs.getBoolean("vitabridge_keepalive_recents_lock_confirmed", false)),
            action(4),
        ), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }

    /** The button handler that runs KeepAliveAction [id]. */
    private fun action(id: Int): () -> Unit = { KeepAliveAction(this, id.toByte()).invoke() }

    /**
     * A confirmed step offers to be marked undone, and an open one offers to be marked done.
     */
    private fun confirmLabel(confirmed: Boolean) =
        getString(if (confirmed) R.string.vb_keepalive_mark_undone else R.string.vb_keepalive_mark_done)

    /**
     * Adds a title and a surface card to checks and returns the card's inner column, where the
     * check rows go.
     */
    private fun section(title: Int): LinearLayout {
        checks.addView(VitaBridgeDialogs.label(this, getString(title), 13f, R.color.vb_ink3, true).apply {
            setPadding(dp(4), dp(18), dp(4), dp(8))
        })
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        checks.addView(card(VitaBridgeSurfaces.Level.SURFACE).apply { addView(body) })
        return body
    }

    /** A row for one check: granted shows a pill, otherwise a capsule runs KeepAliveAction [actionId]. */
    private fun check(box: LinearLayout, title: Int, ok: Boolean, actionId: Int, actionLabel: Int = R.string.vb_keepalive_fix) {
        // Dividers go only between rows, never above the first one.
        if (box.childCount > 0) addDivider(box)
        // A granted check gets a plain row with no chevron, a click that does nothing, and the
        // pill; only a missing check gets a fix button.
        val handle = if (ok) {
            row(this, getString(title), getString(R.string.vb_keepalive_ok), chevron = false) {}.also {
                it.root.addView(VitaBridgeDialogs.grantedPill(this, getString(R.string.vb_keepalive_manual_confirmed)))
            }
        } else {
            actionRow(this, getString(title), getString(actionLabel), getString(R.string.vb_keepalive_needed),
                onAction = action(actionId))
        }
        box.addView(handle.root)
    }

    /** A card of [level] for the manual step cards. */
    fun card(level: VitaBridgeSurfaces.Level, radiusDp: Int = 16): MaterialCardView = VitaBridgeSurfaces.card(this, level, radiusDp)

    fun rowCapsule(label: CharSequence, tone: VitaBridgeButtons.Tone, onClick: () -> Unit) =
        VitaBridgeButtons.rowCapsule(this, label, tone, onClick = onClick)

    fun pillOf(capsule: android.view.View): TextView = VitaBridgeButtons.pillOf(capsule)

    /** Asks the system to associate [device] with the app as a companion device. */
    fun startCompanionAssociation(device: GBDevice) {
        // Without a companion device manager, nothing is recorded, so no flag or timeout is left
        // behind.
        val manager = CompanionDeviceUtil.getCompanionDeviceManager(this) ?: return
        associating = device
        companionAssociationInFlight = true
        associationTimeout = lifecycleScope.launch { clearAssociationAfterDelay() }
        // The filter names only this device's address and asks for a single device.
        val request = AssociationRequest.Builder()
            .addDeviceFilter(BluetoothDeviceFilter.Builder().setAddress(device.address).build())
            .setSingleDevice(true)
            .build()
        manager.associate(request, object : CompanionDeviceManager.Callback() {
            @Deprecated("Deprecated in Java")
            override fun onDeviceFound(chooserLauncher: IntentSender) {
                // The system's chooser opens through associationResult, which receives the user's
                // answer.
                associationResult.launch(IntentSenderRequest.Builder(chooserLauncher).build())
            }

            // A failed search ends the association the same way a cancelled chooser does.
            override fun onFailure(error: CharSequence?) {
                clearCompanionAssociationInFlight(refresh = true)
            }
        }, null)
    }

    /**
     * Resets the device, flag and timeout together; with nothing in flight, it only sets the same
     * empty values again.
     */
    fun clearCompanionAssociationInFlight(refresh: Boolean) {
        companionAssociationInFlight = false
        associating = null
        associationTimeout?.cancel()
        associationTimeout = null
        if (refresh) refreshChecks(manual = false)
    }

    /**
     * componentIntent adds FLAG_ACTIVITY_NEW_TASK, so its intent can be started from a context
     * that is not an activity.
     */
    companion object {
        /** An intent for one screen of another app, as vendors name their settings screens. */
        fun componentIntent(packageName: String, className: String): Intent =
            Intent().setComponent(ComponentName(packageName, className)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
