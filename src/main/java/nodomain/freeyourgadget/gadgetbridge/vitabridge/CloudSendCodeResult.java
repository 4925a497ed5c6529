/*
 * Immutable pair of second counts, an expiry and a cooldown, with value equality, hashing and a
 * text form.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class CloudSendCodeResult {
    public final int cooldownSeconds;
    public final int expiresInSeconds;

    /**
     * The expiry comes first in the constructor even though the cooldown is declared first; both
     * are plain ints with no range check.
     */
    public CloudSendCodeResult(int expiresInSeconds, int cooldownSeconds) {
        this.expiresInSeconds = expiresInSeconds;
        this.cooldownSeconds = cooldownSeconds;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudSendCodeResult)) {
            return false;
        }
        CloudSendCodeResult cloudSendCodeResult = (CloudSendCodeResult) obj;
        return this.expiresInSeconds == cloudSendCodeResult.expiresInSeconds && this.cooldownSeconds == cloudSendCodeResult.cooldownSeconds;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode is the value itself, so an expiry of 300 and a cooldown of 60 hash to
        // 300*31+60 = 9360.
        return Integer.hashCode(this.cooldownSeconds) + (Integer.hashCode(this.expiresInSeconds) * 31);
    }

    @Override
    public final String toString() {
        // Prints, for example, CloudSendCodeResult(expiresInSeconds=300, cooldownSeconds=60).
        StringBuilder sb = new StringBuilder("CloudSendCodeResult(expiresInSeconds=");
        sb.append(this.expiresInSeconds);
        sb.append(", cooldownSeconds=");
        sb.append(this.cooldownSeconds);
        sb.append(")");
        return sb.toString();
    }
}
