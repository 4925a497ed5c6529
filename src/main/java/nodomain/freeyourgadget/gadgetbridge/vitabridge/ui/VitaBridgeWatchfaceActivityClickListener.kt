/*
 * A click listener with two uses, fixed by the public constructor that built it. The
 * watchface-screen constructor gives classId 0 and opens a popup menu offering removal from the
 * device. The workout-template constructor gives classId 1 and opens a scalar value picker. The
 * private constructor holds the fields of both uses, and each public constructor fills only its
 * own set, leaving the rest null. onClick depends on this pairing when it asserts the needed
 * fields with !!.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.widget.PopupMenu
import coil3.disk.`UtilsKt$$ExternalSyntheticLambda0`
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.WorkoutTemplateEditActivity
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.`WorkoutTemplateEditActivity$$ExternalSyntheticLambda8`
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.editors.hideKeyboard
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.editors.showScalarPicker
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.`Spo2Widget$$ExternalSyntheticLambda0`
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWatchfaceActivityClickListener private constructor(
    private val classId: Byte,
    private val text: TextInputEditText?,
    private val activity: WorkoutTemplateEditActivity?,
    private val spec: ValueSpec?,
    private val valueRef: Ref.ObjectRef<Long>?,
    private val setter: `WorkoutTemplateEditActivity$$ExternalSyntheticLambda8`?,
    private val watchfaceActivity: VitaBridgeWatchfaceActivity?,
    private val anchor: View?,
    private val device: GBDevice?,
    private val face: VitaBridgeWatchfaces.Face?,
    private val list: List<Pair<String, String>>?,
    private val label: String,
) : View.OnClickListener {

    /**
     * keyPrefix is stored in label and later handed to showScalarPicker.
     */
    constructor(
        text: TextInputEditText,
        activity: WorkoutTemplateEditActivity,
        spec: ValueSpec,
        keyPrefix: String,
        valueRef: Ref.ObjectRef<Long>,
        setter: `WorkoutTemplateEditActivity$$ExternalSyntheticLambda8`,
    ) : this(1, text, activity, spec, valueRef, setter, null, null, null, null, null, keyPrefix)

    /**
     * label and list pass unchanged to the menu item listener, which uses label as the face's name
     * in its confirm dialog.
     */
    constructor(
        activity: VitaBridgeWatchfaceActivity,
        anchor: View,
        device: GBDevice,
        face: VitaBridgeWatchfaces.Face,
        label: String,
        list: List<Pair<String, String>>,
    ) : this(0, null, null, null, null, null, activity, anchor, device, face, list, label)

    override fun onClick(view: View) {
        when (classId) {
            0.toByte() -> {
                // popup on a watchface entry offering removal from the device
                val host = watchfaceActivity!!
                // The popup is anchored to the stored anchor view, not to the clicked view.
                val menu = PopupMenu(host, anchor)
                // Only one item is added, and it carries its own listener. The connected-and-idle
                // check happens in that listener, not here.
                menu.menu.add(host.getString(R.string.vb_r2_dev_wf_delete_from_device))
                    .setOnMenuItemClickListener(
                        VitaBridgeWatchfaceActivityMenuItemClickListener(host, device!!, face!!, label, list!!)
                    )
                menu.show()
            }
            else -> {
                // The keyboard is hidden first so it does not cover the picker. valueRef.element
                // supplies the picker's starting value. valueRef, setter, text, activity and spec
                // all go into the value callback.
                text!!.hideKeyboard()
                activity!!.showScalarPicker(
                    spec!!, label, valueRef!!.element,
                    `UtilsKt$$ExternalSyntheticLambda0`(29),
                    `Spo2Widget$$ExternalSyntheticLambda0`(valueRef, setter!!, text, activity, spec, 13),
                )
            }
        }
    }
}
