/*
 * Immutable value pairing a LampState and a LampLabel with a count and a total. Equality and
 * hashing use all four fields, so two decisions built from the same inputs are interchangeable as
 * keys or in comparisons.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public final class LampDecision {
    public final LampState state;
    public final LampLabel label;
    public final int count;
    public final int total;

    public LampDecision(LampState lampState, LampLabel lampLabel, int count, int total) {
        this.count = count;
        this.total = total;
        state = lampState;
        label = lampLabel;
    }

    /**
     * Enum fields are compared by reference, which matches enum equality. Count and total compare
     * as plain ints, so the field order of the checks only affects how early a mismatch returns.
     */
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LampDecision)) {
            return false;
        }
        LampDecision other = (LampDecision) object;
        if (state != other.state) {
            return false;
        }
        if (label != other.label) {
            return false;
        }
        if (count != other.count) {
            return false;
        }
        return total == other.total;
    }

    public final int hashCode() {
        // Uses the usual 31-multiplier fold over state, label, count, total in that order. Equals
        // tolerates a null state or label, but this line calls hashCode on them and would throw
        // NullPointerException.
        return Integer.hashCode(total) + (Integer.hashCode(count) + (label.hashCode() + this.state.hashCode() * 31) * 31) * 31;
    }

    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("LampDecision(state=");
        stringBuilder.append(this.state);
        stringBuilder.append(", label=");
        stringBuilder.append(this.label);
        stringBuilder.append(", count=");
        stringBuilder.append(this.count);
        stringBuilder.append(", total=");
        stringBuilder.append(this.total);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    public LampDecision(LampState lampState, LampLabel lampLabel) {
        this(lampState, lampLabel, 0, 0);
    }

    public LampDecision(LampState lampState, LampLabel lampLabel, int count) {
        this(lampState, lampLabel, count, 0);
    }

    // Count falls back to 0 when bit 2 of the mask is set; total is always 0.
    public LampDecision(LampState lampState, LampLabel lampLabel, int count, int mask, int ignored) {
        // With count 7, mask 4 yields count 0 and mask 1 keeps 7.
        this(lampState, lampLabel, (mask & 4) != 0 ? 0 : count, 0);
    }

    /**
     * The lamp of a wearable's connection: syncing while busy, online once initialized, then
     * connecting, waiting to reconnect, or offline.
     */
    public static LampDecision resolveWearable(boolean busy, boolean initialized, boolean connecting, boolean waiting) {
        if (busy) {
            return new LampDecision(LampState.ACTIVE, LampLabel.SYNCING);
        }
        if (initialized) {
            return new LampDecision(LampState.OK, LampLabel.ONLINE);
        }
        if (connecting) {
            return new LampDecision(LampState.ACTIVE, LampLabel.CONNECTING);
        }
        if (waiting) {
            return new LampDecision(LampState.WARN, LampLabel.WAITING_RECONNECT);
        }
        return new LampDecision(LampState.OFF, LampLabel.OFFLINE);
    }
}
