/*
 * Holds one estimated sleep session as plain values: start and end instants, an in-progress flag,
 * a list of stages, three minute counts and two float thresholds. All fields are final and set
 * once in the constructor. Value-based equals and hashCode cover every field, so two sessions
 * built from the same values compare equal and can be used as keys or set members. toString prints
 * every field for logging.
 */
package nodomain.freeyourgadget.gadgetbridge.util.sleep;

import java.time.Instant;

import java.util.ArrayList;

public final class EstimatedSleepSession {
   public final Instant onset;
   public final Instant end;
   public final boolean inProgress;
   /**
    * The list is stored exactly as passed, not copied, so later changes to the caller's list show
    * through here and change equals and hashCode results.
    */
   public final ArrayList<EstimatedStageSpan> stages;
   public final int sleepMinutes;
   public final int awakeMinutes;
   public final int unknownMinutes;
   public final float deepThreshold;
   public final float remThreshold;

   /**
    * Nothing is validated; equals and hashCode dereference onset, end and stages, so those three
    * must be non-null, while toString tolerates nulls.
    */
   public EstimatedSleepSession(Instant onset, Instant end, boolean inProgress, ArrayList<EstimatedStageSpan> stages, int sleepMinutes, int awakeMinutes, int unknownMinutes, float deepThreshold, float remThreshold) {
      this.onset = onset;
      this.end = end;
      this.inProgress = inProgress;
      this.stages = stages;
      this.sleepMinutes = sleepMinutes;
      this.awakeMinutes = awakeMinutes;
      this.unknownMinutes = unknownMinutes;
      this.deepThreshold = deepThreshold;
      this.remThreshold = remThreshold;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof EstimatedSleepSession)) {
         return false;
      } else {
         EstimatedSleepSession session = (EstimatedSleepSession)other;
         if (!this.onset.equals(session.onset)) {
            return false;
         } else if (!this.end.equals(session.end)) {
            return false;
         } else if (this.inProgress != session.inProgress) {
            return false;
         } else if (!this.stages.equals(session.stages)) {
            return false;
         } else if (this.sleepMinutes != session.sleepMinutes) {
            return false;
         } else if (this.awakeMinutes != session.awakeMinutes) {
            return false;
         } else if (this.unknownMinutes != session.unknownMinutes) {
            return false;
         } else if (Float.compare(this.deepThreshold, session.deepThreshold) != 0) {
            return false;
         } else {
            return Float.compare(this.remThreshold, session.remThreshold) == 0;
         }
      }
   }

   public int hashCode() {
      // Each field's hash is added, then the running result is multiplied by 31
      int result = this.onset.hashCode() * 31;
      result = (result + this.end.hashCode()) * 31;
      result = (result + Boolean.hashCode(this.inProgress)) * 31;
      result = (result + this.stages.hashCode()) * 31;
      result = (result + Integer.hashCode(this.sleepMinutes)) * 31;
      result = (result + Integer.hashCode(this.awakeMinutes)) * 31;
      result = (result + Integer.hashCode(this.unknownMinutes)) * 31;
      result = (result + Float.hashCode(this.deepThreshold)) * 31;
      // The last field is added without a trailing multiply, so remThreshold carries weight 1 and
      // onset the highest power, 31^8.
      return Float.hashCode(this.remThreshold) + result;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("EstimatedSleepSession(onset=");
      builder.append(this.onset);
      builder.append(", end=");
      builder.append(this.end);
      builder.append(", inProgress=");
      builder.append(this.inProgress);
      builder.append(", stages=");
      builder.append(this.stages);
      builder.append(", sleepMinutes=");
      builder.append(this.sleepMinutes);
      builder.append(", awakeMinutes=");
      builder.append(this.awakeMinutes);
      builder.append(", unknownMinutes=");
      builder.append(this.unknownMinutes);
      builder.append(", deepThreshold=");
      builder.append(this.deepThreshold);
      builder.append(", remThreshold=");
      builder.append(this.remThreshold);
      builder.append(")");
      return builder.toString();
   }
}
