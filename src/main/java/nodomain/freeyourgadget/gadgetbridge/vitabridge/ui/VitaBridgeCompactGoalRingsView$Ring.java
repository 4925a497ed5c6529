/*
 * Immutable pair of a colour resource and a fill fraction for one goal ring. Equality uses
 * Float.compare, so NaN equals NaN and 0.0 differs from -0.0; hashCode stays consistent with that.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public final class VitaBridgeCompactGoalRingsView$Ring {
    public final float fraction;
    public final int colorRes;

    /**
     * The argument order is colour first, unlike the field order. The fraction is stored
     * unclamped; the view clamps it when drawing.
     */
    public VitaBridgeCompactGoalRingsView$Ring(int colorRes, float fraction) {
        this.fraction = fraction;
        this.colorRes = colorRes;
    }

    public final boolean equals(Object object) {
        if (this != object) {
            if (object instanceof VitaBridgeCompactGoalRingsView$Ring) {
                VitaBridgeCompactGoalRingsView$Ring other = (VitaBridgeCompactGoalRingsView$Ring) object;
                return Float.compare(this.fraction, other.fraction) == 0 && this.colorRes == other.colorRes;
            }
        } else {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return Integer.hashCode(this.colorRes) + Float.hashCode(this.fraction) * 31;
    }

    public final String toString() {
        return "Ring(fraction=" + this.fraction + ", colorRes=" + this.colorRes + ")";
    }
}
