/*
 * The tape-measure body-fat calibration of a scale's settings page: the row's subtitle, its click
 * and the dialog that asks for the waist, neck and (for a user who is not male) hip
 * circumferences. The save itself is VitaBridgeBodyCalibrationDialogCallback, which answers false
 * while the waist is missing, so the dialog stays open with an error until it gets one.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.text.InputType
import android.view.View

import androidx.lifecycle.LifecycleCoroutineScope

import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeBodyCalibrationDialog {

    /** The stored tape measurements, or what to measure while none is stored. */
    fun subtitleForProfile(context: Context): String {
        val calibration = VitaBridgeUiHelpers.load(context)
        val waist = calibration.waistCm
        if (!calibration.hasValidWaist || waist == null) {
            return context.getString(R.string.vb_body_cal_subtitle_empty)
        }
        return listOfNotNull(
            context.getString(R.string.vb_body_cal_waist_value, format(waist)),
            calibration.neckCm?.let { context.getString(R.string.vb_body_cal_neck_value, format(it)) },
            calibration.hipCm?.let { context.getString(R.string.vb_body_cal_hip_value, format(it)) },
        ).joinToString(" · ")
    }

    /** The row's click: action 21 of the page shows the dialog, and a save redraws the page. */
    fun showProfileDialog(activity: VitaBridgeSettingsGroupActivity) {
        VitaBridgeSettingsGroupNavigationAction(activity, 21).invoke()
    }

    /**
     * Shows the fields, filled with the stored measurements. Save hands their texts to the save
     * callback and closes the dialog once it has taken them.
     */
    fun show(context: Context, scope: LifecycleCoroutineScope, onUpdated: () -> Unit) {
        val user = VitaBridgeUiHelpers.currentUserMetrics()
        val stored = VitaBridgeUiHelpers.load(context)
        // The hip enters the estimate for women and for an unknown gender only.
        val withHip = user.gender != BodyCompositionCalculator.GENDER_MALE
        val save = VitaBridgeBodyCalibrationDialogCallback(withHip, context, scope, onUpdated, user)
        val numberType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val specs = listOfNotNull(
            VitaBridgeDialogs.InputFieldSpec(context.getString(R.string.vb_body_cal_waist), "cm",
                stored.waistCm?.let(::format).orEmpty(), numberType),
            VitaBridgeDialogs.InputFieldSpec(context.getString(R.string.vb_body_cal_neck), "cm",
                stored.neckCm?.let(::format).orEmpty(), numberType),
            if (withHip) {
                VitaBridgeDialogs.InputFieldSpec(context.getString(R.string.vb_body_cal_hip), "cm",
                    stored.hipCm?.let(::format).orEmpty(), numberType)
            } else null,
        )
        val content = VitaBridgeDialogs.column(context)
        val fields = specs.map { spec ->
            VitaBridgeDialogs.Field(context, spec, View.NO_ID, false).also { content.addView(it.root) }
        }
        VitaBridgeDialogs.showCustomForm(
            context,
            context.getString(R.string.vb_body_cal_title),
            context.getString(R.string.vb_body_cal_note, user.heightCm),
            content,
            context.getString(R.string.save),
            hasInput = true,
        ) { dialog, _ ->
            if (save(fields.map { it.value }) == true) {
                dialog.dismiss()
            } else {
                fields.first().showError(context.getString(R.string.vb_body_cal_waist_required))
            }
        }
    }

    /** 84.0 as "84", 84.5 as "84.5". */
    private fun format(cm: Float): String = cm.toString().removeSuffix(".0")
}
