/*
 * Groups a list of sessions with the start and end instants of the range they belong to. The
 * value-based equals and hashCode cover all three fields, and toString prints them.
 */
package nodomain.freeyourgadget.gadgetbridge.util.sleep;

import java.time.Instant;

import java.util.ArrayList;

public final class SettledEstimate {
   public final Instant zoneStart;
   public final Instant zoneEnd;
   public final ArrayList<EstimatedSleepSession> sessions;

   public SettledEstimate(Instant zoneStart, Instant zoneEnd, ArrayList<EstimatedSleepSession> sessions) {
      this.zoneStart = zoneStart;
      this.zoneEnd = zoneEnd;
      // The sessions list is kept by reference, so changes made through it later alter equality
      // and hashing.
      this.sessions = sessions;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SettledEstimate)) {
         return false;
      } else {
         SettledEstimate estimate = (SettledEstimate)other;
         if (!this.zoneStart.equals(estimate.zoneStart)) {
            return false;
         } else {
            // Sessions are compared with ArrayList.equals, so element order matters.
            return !this.zoneEnd.equals(estimate.zoneEnd) ? false : this.sessions.equals(estimate.sessions);
         }
      }
   }

   public int hashCode() {
      // This expands to zoneStart*961 + zoneEnd*31 + sessions; for example, hashes 1, 2 and 3 give
      // 961 + 62 + 3 = 1026.
      return (this.zoneStart.hashCode() * 31 + this.zoneEnd.hashCode()) * 31 + this.sessions.hashCode();
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("SettledEstimate(zoneStart=");
      builder.append(this.zoneStart);
      builder.append(", zoneEnd=");
      builder.append(this.zoneEnd);
      builder.append(", sessions=");
      builder.append(this.sessions);
      builder.append(")");
      return builder.toString();
   }
}
