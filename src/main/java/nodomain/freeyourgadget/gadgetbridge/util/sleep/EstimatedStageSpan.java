/*
 * Pairs a stage value with a start and end instant, with value-based equality and hashing over all
 * three fields and a readable toString.
 */
package nodomain.freeyourgadget.gadgetbridge.util.sleep;

import java.time.Instant;

public final class EstimatedStageSpan {
   public final SleepStage stage;
   public final Instant start;
   public final Instant end;

   public EstimatedStageSpan(Instant start, Instant end, SleepStage stage) {
      // Calling getClass throws NullPointerException at once for a null stage; start and end are
      // not checked here but must be non-null for equals and hashCode.
      stage.getClass();
      this.start = start;
      this.end = end;
      this.stage = stage;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof EstimatedStageSpan)) {
         return false;
      } else {
         EstimatedStageSpan span = (EstimatedStageSpan)other;
         if (!this.start.equals(span.start)) {
            return false;
         } else {
            // The stage is compared by reference identity (==), not by equals.
            return !this.end.equals(span.end) ? false : this.stage == span.stage;
         }
      }
   }

   public int hashCode() {
      // This equals start*961 + end*31 + stage; for example, hashes 1, 2 and 3 give 961 + 62 + 3 =
      // 1026.
      return this.stage.hashCode() + (this.start.hashCode() * 31 + this.end.hashCode()) * 31;
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("EstimatedStageSpan(start=");
      builder.append(this.start);
      builder.append(", end=");
      builder.append(this.end);
      builder.append(", stage=");
      builder.append(this.stage);
      builder.append(")");
      return builder.toString();
   }
}
