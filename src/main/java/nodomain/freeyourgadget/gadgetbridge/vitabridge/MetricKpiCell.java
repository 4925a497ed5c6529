/*
 * Immutable display cell made of three strings (label, value and unit), compared, hashed and
 * printed field by field.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class MetricKpiCell {
    public final String label;
    public final String unit;
    /**
     * The value is held as text, not as a number, so equality on it is an exact string comparison.
     */
    public final String value;

    /**
     * The parameters run label, value, unit, while the fields are declared label, unit, value; all
     * three must be non-null for equals and hashCode.
     */
    public MetricKpiCell(String label, String value, String unit) {
        this.label = label;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MetricKpiCell)) {
            return false;
        }
        MetricKpiCell metricKpiCell = (MetricKpiCell) obj;
        return this.label.equals(metricKpiCell.label) && this.value.equals(metricKpiCell.value) && this.unit.equals(metricKpiCell.unit);
    }

    @Override
    public final int hashCode() {
        // The fold is (label*31+value)*31+unit, computed over the Strings' hash codes.
        return this.unit.hashCode() + ((this.value.hashCode() + (this.label.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MetricKpiCell(label=");
        sb.append(this.label);
        sb.append(", value=");
        sb.append(this.value);
        sb.append(", unit=");
        sb.append(this.unit);
        sb.append(")");
        return sb.toString();
    }
}
