/*
 * Shows a short-lived confirmation banner at the top of the current foreground activity after a
 * scale weight or body-composition reading is recorded, and shows a toast instead when no activity
 * is in the foreground. `install` registers lifecycle callbacks that track the resumed activity.
 * The two public show methods build their text and post the rendering to the main thread.
 * `removeActiveBanner` is the single teardown path, shared by replacement, tap, timeout and
 * activity pause. It clears both the banner view and its pending dismiss timer.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.card.MaterialCardView
import java.lang.ref.WeakReference
import java.util.Locale
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeScaleBanner {
    /**
     * All banner creation and removal runs through this handler, so the shared fields below are
     * only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set on every resume and cleared on pause. It is held weakly so a tracked activity is not
     * kept alive after it goes away.
     */
    private var resumedActivityRef: WeakReference<Activity>? = null

    /**
     * At most one banner exists at a time. This points to it until it is removed.
     */
    private var activeBannerRef: WeakReference<View>? = null

    /**
     * Kept so an earlier timeout can be cancelled when its banner is replaced or dismissed.
     * Otherwise that old timer could remove a newer banner.
     */
    private var dismissRunnable: Runnable? = null

    private var installed = false

    fun install(application: Application) {
        // Repeated calls return here, so the callbacks are registered once per process.
        if (installed) return
        installed = true
        application.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    resumedActivityRef = WeakReference(activity)
                }

                override fun onActivityPaused(activity: Activity) {
                    // A pause from a different activity is ignored, so it cannot clear the
                    // reference to the activity that resumed more recently.
                    if (resumedActivityRef?.get() === activity) {
                        // The banner is removed so it never outlives the activity's time in the
                        // foreground.
                        removeActiveBanner()
                        resumedActivityRef = null
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

                override fun onActivityStarted(activity: Activity) = Unit

                override fun onActivityStopped(activity: Activity) = Unit

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }

    fun showWeightRecorded(
        context: Context,
        weightKg: Float,
    ) {
        val headline = context.getString(R.string.vb_r2_tdy_scale_weight_recorded)
        // The chip appears only for a positive weight. For example, 72.46f becomes "72.5 kg",
        // while 0f gives no chip and the headline stands alone. Locale.US keeps the decimal point
        // a dot.
        val chip =
            if (weightKg > 0f) {
                String.format(Locale.US, "%.1f kg", weightKg)
            } else {
                null
            }
        // Strings are resolved on the caller's thread and rendering is posted to the main thread,
        // so callers may be on any thread.
        mainHandler.post { show(context, headline, chip, false) }
    }

    fun showBodyCompositionRecorded(context: Context) {
        val headline = context.getString(R.string.vb_r2_tdy_scale_comp_recorded)
        val chip = context.getString(R.string.vb_r2_tdy_scale_synced)
        // Passing true keeps the chip in the banner but leaves it out of the toast fallback.
        mainHandler.post { show(context, headline, chip, true) }
    }

    private fun show(
        context: Context,
        headline: String,
        chip: String?,
        compositionOnly: Boolean,
    ) {
        val activity = resumedActivityRef?.get()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            // No usable foreground activity: fall back to a toast.
            val text = if (chip != null && !compositionOnly) "$headline · $chip" else headline
            Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
            return
        }

        // An existing banner and its timer are cleared before a new one is built, even if the
        // decor view check below then returns early.
        removeActiveBanner()

        val root = activity.window?.decorView as? ViewGroup ?: return
        // Converts dp to pixels and truncates. At density 2.75, dp(12) gives 33.
        val dp = { value: Int -> (value * activity.resources.displayMetrics.density).toInt() }
        val numFont = ResourcesCompat.getFont(activity, R.font.vb_num)

        // The banner sits below the status bar and any display cutout. When the root has no insets
        // yet, 32dp is used instead.
        val topInset =
            ViewCompat.getRootWindowInsets(root)
                ?.getInsets(
                    WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout(),
                )?.top ?: dp(32)

        val banner =
            MaterialCardView(activity).apply {
                radius = dp(20).toFloat()
                cardElevation = dp(8).toFloat()
                setCardBackgroundColor(activity.getColor(R.color.vb_sheet))
                strokeWidth = dp(1)
                strokeColor = activity.getColor(R.color.vb_teal_tint)
                layoutParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    ).apply {
                        topMargin = topInset + dp(12)
                        marginStart = dp(20)
                        marginEnd = dp(20)
                    }
                // The banner starts invisible and 24dp higher, and the animation below brings it
                // into place.
                alpha = 0f
                translationY = -dp(24).toFloat()
            }

        val content =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(11), dp(16), dp(11))
            }

        val pill =
            FrameLayout(activity).apply {
                layoutParams =
                    LinearLayout.LayoutParams(dp(34), dp(34))
                setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
            }
        pill.addView(
            ImageView(activity).apply {
                layoutParams =
                    FrameLayout.LayoutParams(
                        dp(18),
                        dp(18),
                        Gravity.CENTER,
                    )
                setImageResource(R.drawable.ic_vb_scale)
                setColorFilter(activity.getColor(R.color.vb_teal_ink))
            },
        )
        content.addView(pill)

        content.addView(
            TextView(activity).apply {
                text = headline
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                setTextColor(activity.getColor(R.color.vb_ink))
                // Right padding is added only when a chip follows, to space the two texts apart.
                setPadding(dp(10), 0, if (chip != null) dp(10) else 0, 0)
            },
        )

        if (chip != null) {
            content.addView(
                TextView(activity).apply {
                    text = chip
                    textSize = 13f
                    typeface = Typeface.create(numFont, Typeface.BOLD)
                    setTextColor(activity.getColor(R.color.vb_teal_ink))
                    setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
                    setPadding(dp(9), dp(4), dp(9), dp(4))
                },
            )
        }

        banner.addView(content)

        // Tapping dismisses the banner at once and also cancels its timer.
        banner.setOnClickListener {
            removeActiveBanner()
        }

        root.addView(banner)
        // Held weakly, so if the view is dropped elsewhere, removal simply finds nothing to
        // remove.
        activeBannerRef = WeakReference(banner)

        banner.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(240L)
            .start()

        // The banner dismisses itself 3.2 seconds after being added, unless a tap, a pause or a
        // newer banner removes it first.
        val autoDismiss =
            Runnable {
                removeActiveBanner()
            }
        dismissRunnable = autoDismiss
        mainHandler.postDelayed(autoDismiss, 3200L)
    }

    /**
     * The timer is cancelled first and the reference is nulled last. With no banner showing, the
     * method only resets the fields. Any running fade-in is stopped before the view is detached
     * from its parent.
     */
    private fun removeActiveBanner() {
        dismissRunnable?.let { mainHandler.removeCallbacks(it) }
        dismissRunnable = null
        activeBannerRef?.get()?.let { view ->
            view.animate().cancel()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        activeBannerRef = null
    }
}
