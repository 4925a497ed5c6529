/*
 * Reacts to broadcasts for the metric detail screen by kind. With kind 0 it drives the live heart
 * rate card from device state changes and realtime samples. Any other kind clears the repository
 * cache and forces a reload. Kind 0 does nothing until activity.liveHrBinder is set. Losing the
 * tracked device tears the card down, a connected or initialized device triggers
 * ensureLiveHrCardAttached, and positive heart rate samples go to playerListener with the current
 * time before the card re-renders.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample

internal class VitaBridgeMetricDetailActivityLiveHrReceiver(
    @JvmField val activity: VitaBridgeMetricDetailActivity,
    @JvmField val kind: Byte,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind.toInt()) {
            // Live heart rate card: device state changes and realtime samples.
            0 -> {
                val binder = activity.liveHrBinder ?: return
                val controller = binder.playerListener
                when (intent.action) {
                    "nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed" -> {
                        val device = intent.getParcelableExtra<GBDevice>("device")
                        val connected = GBDevice.State.CONNECTED
                        val initialized = GBDevice.State.INITIALIZED
                        // Events for the tracked device return here whether or not they tear the
                        // card down, so the reattach check below only sees other devices.
                        if (device != null && device.address == binder.stuckSuppressedDetector?.address) {
                            // The shown device lost its connection: hide the card and stop streaming.
                            if (device.state != initialized && device.state != connected) {
                                binder.period.visibility = View.GONE
                                // Clearing the tracker means later events from this device no
                                // longer match the branch above.
                                binder.stuckSuppressedDetector = null
                                binder.callback.removeCallbacks(binder.clock)
                                controller.stop()
                                binder.renderState()
                            }
                            return
                        }
                        if (device != null && (device.state == initialized || device.state == connected)) {
                            activity.ensureLiveHrCardAttached()
                        }
                    }
                    "nodomain.freeyourgadget.gadgetbridge.devices.action.realtime_samples" -> {
                        val sample = intent.getSerializableExtra("realtime_sample")
                        if (sample is ActivitySample) {
                            val heartRate = sample.heartRate
                            // Zero or negative readings are dropped without re-rendering.
                            if (heartRate > 0) {
                                controller.onHeartRateSample(heartRate, System.currentTimeMillis())
                                binder.renderState()
                            }
                        }
                    }
                }
            }
            else -> {
                activity.repository.invalidateCache()
                activity.reload(true)
            }
        }
    }
}
