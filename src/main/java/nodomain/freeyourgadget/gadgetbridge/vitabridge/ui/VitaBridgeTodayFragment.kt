/*
 * Shows the cards for a selected day, keeping that day and the last rendered snapshot as fragment
 * state. Loads run in the view lifecycle scope: the snapshot is read on the IO dispatcher and
 * rendered on the main thread. After suspending, each coroutine checks the shared state again
 * before applying its result. InlineLiveHrHolder groups a live heart-rate card's views with its
 * device, mode and idle display values.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope

import com.google.android.material.card.MaterialCardView

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.vitabridge.databinding.VitaBridgeTodayBinding

/**
 * Home view showing the cards for the selected day.
 */
class VitaBridgeTodayFragment : VitaBridgeCardBlockFragment() {
    /** Views and idle state of an inline live heart-rate card bound to a device. */
    private data class InlineLiveHrHolder(
        val card: MaterialCardView,
        val lampView: VitaBridgeStatusLampView?,
        val valueView: TextView,
        val subtitleView: TextView,
        val barView: VitaBridgeSegmentedBarView,
        val pillLabel: TextView,
        val device: GBDevice,
        val mode: RealtimeHeartRateMode,
        val idleLampKind: VitaBridgeStatusLampView.Kind,
        val idleLampText: String?,
        val idleValue: CharSequence,
        val idleSubtitle: String,
        val snapshot: TodaySnapshot
    )

    /**
     * Last rendered snapshot. A new load is compared with it to skip a redundant render, and it is
     * cleared when a foreground load fails.
     */
    private var snapshot: TodaySnapshot? = null
    private var selectedDate: LocalDate = LocalDate.now()
    /**
     * Null while no view exists. Its identity is compared after a load to tell whether the view
     * was recreated meanwhile.
     */
    private var _binding: VitaBridgeTodayBinding? = null

    /**
     * Stores a default Today preset on first use: GYM when there is recent gym or strength
     * activity, WALKER otherwise. Re-renders the hint and the current day's cards afterwards.
     */
    private fun ensurePresetInitialized(ctx: Context, prefs: VitaBridgePrefs) {
        // Tied to the view lifecycle, so the checks and the write are cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val gymActivity = hasRecentGymActivity()
            val strengthWorkout = hasRecentStrengthWorkout(ctx)
            val preset = if (!gymActivity && !strengthWorkout) {
                VitaBridgeTodayLayoutEngine.TodayPreset.WALKER
            } else {
                VitaBridgeTodayLayoutEngine.TodayPreset.GYM
            }
            // Checked only after both suspending checks, so a preset stored in the meantime is
            // kept. An empty stored value means no preset yet.
            if (prefs.prefs.getString("vitabridge_today_preset", "").orEmpty().isEmpty()) {
                prefs.prefs.edit {
                    putString("vitabridge_today_preset", VitaBridgeTodayLayoutEngine.prefValue(preset))
                }
                renderHint()
                // Re-renders only when the held snapshot belongs to the currently selected day.
                snapshot?.takeIf { it.day == selectedDate }?.let { renderCards(it) }
            }
        }
    }

    /**
     * Loads the selected day's snapshot off the main thread. The result is dropped if the user
     * moved to another day or the view was recreated meanwhile; a failed load shows an
     * error card with a retry action when [loadingDate] is set.
     */
    private fun refreshSnapshot(loadingDate: Boolean, forceRefresh: Boolean) {
        val binding = _binding ?: return
        // Captured before launching so the check after the load can see whether the user switched
        // days.
        val day = selectedDate
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = try {
                withContext(Dispatchers.IO) { loadTodaySnapshot(context, day, forceRefresh) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Example: a load for 3 May is still running when the user switches to 4 May, so day
            // differs from selectedDate and the result is discarded.
            if (day == selectedDate && _binding === binding) {
                if (loaded != null) {
                    if (loaded != snapshot) {
                        snapshot = loaded
                        renderCards(loaded)
                    }
                    // Neighbouring days are prefetched only after a successful load.
                    scheduleAdjacentPrefetch(day)
                } else if (loadingDate) {
                    snapshot = null
                    binding.cardsContainer.removeAllViews()
                    val message = getString(R.string.vb_today_empty_load_error)
                    val retry: Pair<String, () -> Unit> = getString(R.string.vb_today_empty_retry) to {
                        refreshSnapshot(loadingDate = true, forceRefresh = true)
                    }
                    val cardContext = requireContext()
                    // Wraps each action so a tap after the view is gone does nothing.
                    val actions = arrayOf(retry).map { (label, action) ->
                        label to { if (_binding != null) action() }
                    }.toTypedArray()
                    binding.cardsContainer.addView(
                        VitaBridgeDialogs.buildEmptyStateCard(cardContext, message, "", *actions)
                    )
                }
                // Runs for every result that is still current, including a failed background
                // refresh, so the loading state is always cleared.
                binding.loadingIndicator.visibility = View.GONE
                binding.cardsContainer.alpha = 1f
                binding.cardsContainer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            }
        }
    }
}
