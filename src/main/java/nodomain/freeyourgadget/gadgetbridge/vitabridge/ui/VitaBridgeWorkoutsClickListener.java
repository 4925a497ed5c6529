/*
 * Forwards each click to a one-argument callback, ignoring the clicked view. The payload type must
 * match classId, otherwise the cast throws ClassCastException on click.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.view.View;

import kotlin.jvm.functions.Function1;

import nodomain.freeyourgadget.gadgetbridge.activities.permissions.DevicePermissionsActivity$Item$Row;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory;

/**
 * Shared click listener: 0 = passes a workout category to the callback;
 * any other id = passes a permission row's permission to the callback.
 */
public final class VitaBridgeWorkoutsClickListener implements View.OnClickListener {
    public final byte classId;
    /**
     * Raw Function1, so the argument type is not checked at compile time; the casts in onClick are
     * the only check.
     */
    public final Function1 callback;
    public final Object payload;

    public VitaBridgeWorkoutsClickListener(Function1 callback, Object payload, byte classId) {
        this.classId = classId;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.classId) {
            case 0: {
                callback.invoke((WorkoutCategory) payload);
                return;
            }
            default: {
                // Reads the row's permission field and then that object's permission field, and
                // passes the inner value; a null at either level throws on click.
                callback.invoke(((DevicePermissionsActivity$Item$Row) payload).permission.permission);
            }
        }
    }
}
