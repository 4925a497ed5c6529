/*
 * Immutable pair of a per-day kcal figure and the BmrMethod recorded with it, compared by value.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class BmrResult {
    public final double kcalPerDay;
    public final BmrMethod method;

    public BmrResult(double kcalPerDay, BmrMethod method) {
        this.kcalPerDay = kcalPerDay;
        this.method = method;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BmrResult)) {
            return false;
        }
        BmrResult bmrResult = (BmrResult) obj;
        // Double.compare treats NaN as equal to NaN and keeps 0.0 and -0.0 apart, which plain ==
        // would not do.
        return Double.compare(this.kcalPerDay, bmrResult.kcalPerDay) == 0 && this.method == bmrResult.method;
    }

    @Override
    public final int hashCode() {
        // Enum hashCode is identity-based, so this value can differ between processes, though
        // equal objects still hash alike within one process.
        return this.method.hashCode() + (Double.hashCode(this.kcalPerDay) * 31);
    }

    @Override
    public final String toString() {
        return "BmrResult(kcalPerDay=" + this.kcalPerDay + ", method=" + this.method + ")";
    }
}
