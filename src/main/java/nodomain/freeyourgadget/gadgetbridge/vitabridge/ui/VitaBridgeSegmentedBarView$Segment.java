/*
 * Value object for one piece of a segmented bar: a relative weight, a colour resource id and an
 * alpha, compared and hashed on all three.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

/** One fill weight painted in a color resource at the given alpha. */
public final class VitaBridgeSegmentedBarView$Segment {
    public final float weight;
    public final int colorRes;
    /**
     * Narrowed from the int constructor argument; onDraw passes it to Paint.setAlpha, where 255 is
     * opaque.
     */
    public final short alpha;

    public String toString() {
        return "Segment(weight=" + this.weight + ", colorRes=" + this.colorRes + ", alpha=" + this.alpha + ")";
    }

    public int hashCode() {
        int var10000 = Float.hashCode(this.weight);
        var10000 = (var10000 * 31 + Integer.hashCode(this.colorRes)) * 31;
        return var10000 + Integer.hashCode(this.alpha);
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSegmentedBarView$Segment) {
                nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSegmentedBarView$Segment segment = (nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSegmentedBarView$Segment)other;
                // Float.compare counts NaN as equal to NaN and 0.0 as different from -0.0. This
                // matches Float.hashCode, so equal segments always hash alike.
                if (Float.compare(this.weight, segment.weight) == 0
                        && this.colorRes == segment.colorRes
                        && this.alpha == segment.alpha) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public VitaBridgeSegmentedBarView$Segment(int colorRes, float weight, int alpha) {
        this.weight = weight;
        this.colorRes = colorRes;
        this.alpha = (short)alpha;
    }

    /**
     * Gives an opaque segment (alpha 255); setProgress uses this form.
     */
    public VitaBridgeSegmentedBarView$Segment(int colorRes, float weight) {
        this(colorRes, weight, 255);
    }
}
