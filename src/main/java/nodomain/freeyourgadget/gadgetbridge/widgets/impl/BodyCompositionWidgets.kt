/*
 * The body-composition cards on the stabilised scale readings: basal metabolic rate, body fat,
 * body water and muscle mass, each one value of the composition with its own scale and colours.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator
import nodomain.freeyourgadget.vitabridge.R

/** The basal metabolic rate, the base's default value. */
object BasalMetabolicRateWidget : BodyCompositionWidget() {
    override val id = "bmr"
    override val label = R.string.widget_basal_metabolic_rate
    override val icon = R.drawable.ic_calories
}

/** Body fat in percent on a 5..45 % scale, coloured by the usual bands for the user's sex. */
object BodyFatWidget : BodyCompositionWidget() {
    override val id = "bodyfat"
    override val label = R.string.widget_body_fat
    override val icon = R.drawable.ic_monitor_weight

    override fun valueOf(composition: BodyCompositionCalculator.BodyComposition) = composition.bodyFatPercent

    override fun scale(value: Float) = ((value - 5f) / 40f).coerceIn(0f, 1f)

    override fun colorFor(value: Float, data: Data): Int {
        val male = data.gender == BodyCompositionCalculator.GENDER_MALE
        val (healthy, high) = if (male) 20f to 25f else 30f to 35f
        return when {
            value < healthy -> GREEN
            value < high -> ORANGE
            else -> RED
        }
    }

    override fun format(context: Context, value: Float) = context.getString(R.string.widget_percent_format, value)
}

/** Body water in percent on a 40..70 % scale. */
object BodyWaterWidget : BodyCompositionWidget() {
    override val id = "bodywater"
    override val label = R.string.widget_body_water
    override val icon = R.drawable.ic_drink

    override fun valueOf(composition: BodyCompositionCalculator.BodyComposition) = composition.bodyWaterPercent

    override fun scale(value: Float) = ((value - 40f) / 30f).coerceIn(0f, 1f)

    override fun format(context: Context, value: Float) = context.getString(R.string.widget_percent_format, value)
}

/** Muscle mass in kilograms, without a scale. */
object MuscleMassWidget : BodyCompositionWidget() {
    override val id = "musclemass"
    override val label = R.string.widget_muscle_mass
    override val icon = R.drawable.ic_weight
    override val showsScale = false

    override fun valueOf(composition: BodyCompositionCalculator.BodyComposition) = composition.muscleMassKg

    override fun format(context: Context, value: Float) = context.getString(R.string.widget_weight_kilogram_format, value)
}
