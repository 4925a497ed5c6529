/*
 * The live heart-rate card of the metric detail screen: the card view, the device it follows, the
 * session controller, and the handler and clock that tick the session once a second. renderState
 * shows the controller's state on the card; the button toggles the session through
 * VitaBridgeLiveHrCardBinderAction.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.DeviceTransport
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeLiveHrCardBinder(
    /** The screen the card is on. */
    @JvmField val player: VitaBridgeMetricDetailActivity,
    device: GBDevice,
) {
    /** What the card's button does in the current state. */
    enum class ActionMode {
        START,
        STOP,
        DEVICE_CONTROLLED,
    }

    /** The device the card follows; null once it disconnected. */
    @JvmField var stuckSuppressedDetector: GBDevice? = device
    @JvmField val callback = Handler(Looper.getMainLooper())
    @JvmField val playerListener = VitaBridgeLiveHeartRateController(
        { System.currentTimeMillis() },
        DeviceTransport { enabled ->
            stuckSuppressedDetector?.let { GBApplication.deviceService(it).onEnableRealtimeHeartRateMeasurement(enabled) }
        },
    )

    /** Ticks the session and redraws the card once a second while it runs. */
    @JvmField val clock: Runnable = object : Runnable {
        override fun run() {
            playerListener.onTick()
            renderState()
            if (running()) callback.postDelayed(this, 1000L)
        }
    }

    private val value = TextView(player).apply { textSize = 26f; setTextColor(player.getColor(R.color.vb_ink)) }
    private val status = TextView(player).apply { textSize = 12f; setTextColor(player.getColor(R.color.vb_ink3)) }
    private val button = TextView(player).apply {
        textSize = 13f
        setTextColor(player.getColor(R.color.vb_teal_ink))
        setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
        val pad = VitaBridgeUi.dp(player, 12)
        setPadding(pad, pad / 2, pad, pad / 2)
        setOnClickListener { VitaBridgeLiveHrCardBinderAction(this@VitaBridgeLiveHrCardBinder, 1).invoke() }
    }

    /** The card; hidden when the device disconnects. */
    @JvmField val period: View = VitaBridgeSurfaces.cardContainer(player, VitaBridgeSurfaces.Level.SURFACE).let { (card, column) ->
        column.addView(TextView(player).apply {
            text = player.getString(R.string.vb_today_live_idle)
            setTextColor(player.getColor(R.color.vb_ink2))
        })
        column.addView(value)
        column.addView(status)
        column.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        card
    }

    init {
        playerListener.bindDevice(device.deviceCoordinator.getRealtimeHeartRateMode(device))
        renderState()
    }

    private fun running(): Boolean = playerListener.state.let {
        it is LiveHrState.CONNECTING || it is LiveHrState.STREAMING || it is LiveHrState.DEVICE_MANAGED
    }

    private fun actionMode(): ActionMode = when {
        playerListener.state is LiveHrState.DEVICE_MANAGED ||
            stuckSuppressedDetector?.let { it.deviceCoordinator.getRealtimeHeartRateMode(it) } == RealtimeHeartRateMode.DEVICE_MANAGED ->
            ActionMode.DEVICE_CONTROLLED
        running() -> ActionMode.STOP
        else -> ActionMode.START
    }

    /** Shows the session's latest reading and figures, or why there is none. */
    fun renderState() {
        val state = playerListener.state
        val stats = when (state) {
            is LiveHrState.STREAMING -> state.stats
            is LiveHrState.DEVICE_MANAGED -> state.stats
            is LiveHrState.ONE_SHOT_DONE -> state.stats
            else -> null
        }
        value.text = stats?.takeIf { it.sampleCount > 0 }?.let { "${it.currentBpm} bpm" } ?: "--"
        status.text = when {
            stats != null && stats.sampleCount > 0 -> player.getString(R.string.vb_today_live_stats, stats.minBpm, stats.maxBpm, stats.avgBpm)
            state is LiveHrState.CONNECTING -> player.getString(R.string.vb_today_live_connecting)
            state is LiveHrState.TIMED_OUT -> player.getString(R.string.vb_today_live_timed_out)
            state is LiveHrState.DISCONNECTED -> state.errorMessage
            state is LiveHrState.IDLE && state.lastBpm > 0 -> player.getString(R.string.vb_detail_live_last, state.lastBpm)
            else -> ""
        }
        button.text = player.getString(
            when (actionMode()) {
                ActionMode.START -> R.string.vb_today_live_start
                ActionMode.STOP -> R.string.vb_today_live_stop
                ActionMode.DEVICE_CONTROLLED -> R.string.vb_detail_live_device
            }
        )
    }
}
