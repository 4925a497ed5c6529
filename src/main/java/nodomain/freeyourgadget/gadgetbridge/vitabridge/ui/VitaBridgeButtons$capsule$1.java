/*
 * Plain FrameLayout that reports android.widget.Button as its accessibility class, so
 * accessibility services treat it as a button.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.widget.FrameLayout;

public final class VitaBridgeButtons$capsule$1 extends FrameLayout {
    @Override
    public CharSequence getAccessibilityClassName() {
        return "android.widget.Button";
    }

    public VitaBridgeButtons$capsule$1(Context context) {
        super(context);
    }
}
