/*
 * The round icon of a sport in workout lists: the activity kind's icon on a tinted disc.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import nodomain.freeyourgadget.vitabridge.R

class ActivityIconView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    init {
        setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
        setColorFilter(context.getColor(R.color.vb_teal_ink))
        scaleType = ScaleType.CENTER_INSIDE
    }
}
