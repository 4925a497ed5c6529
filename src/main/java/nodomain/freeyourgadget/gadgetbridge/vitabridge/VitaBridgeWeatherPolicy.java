/*
 * The weather push policy's types: the events that can prompt a push check (Trigger) and the
 * outcome of a check (PushDecision).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class VitaBridgeWeatherPolicy {
    /**
     * Outcome of a weather push policy check.
     *
     * Holds an immutable pair: whether a weather push should happen, and the reason string for that
     * outcome. Equality and hashing use both fields. Because equals and hashCode call methods on
     * reason, a null reason throws there.
     */
    public static final class PushDecision {
        public final boolean shouldPush;
        public final String reason;

        /**
         * The parameters come reason first and then the flag, the reverse of the field order, so take
         * care when calling positionally.
         */
        public PushDecision(String reason, boolean shouldPush) {
            this.shouldPush = shouldPush;
            this.reason = reason;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PushDecision)) {
                return false;
            }
            PushDecision other = (PushDecision) o;
            return shouldPush == other.shouldPush && reason.equals(other.reason);
        }

        @Override
        public int hashCode() {
            // Boolean.hashCode gives 1231 for true and 1237 for false, so a true decision hashes to
            // 1231 * 31 + reason.hashCode().
            return Boolean.hashCode(shouldPush) * 31 + reason.hashCode();
        }

        @Override
        public String toString() {
            return "PushDecision(shouldPush=" + shouldPush + ", reason=" + reason + ")";
        }
    }

    /**
     * Lists the events that can prompt a weather push policy check.
     */
    public enum Trigger {
        MANUAL_REFRESH,
        DEVICE_RECONNECTED,
        CITY_CHANGED,
        SCHEDULED_POLL
    }
}
