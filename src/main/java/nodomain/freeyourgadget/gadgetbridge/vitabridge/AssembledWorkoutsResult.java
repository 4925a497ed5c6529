/*
 * Immutable holder that bundles a workout list, a WeeklyWorkoutStats value and a boolean flag,
 * with value-based equality, hashing and a text form. equals and hashCode dereference the two
 * object fields without null checks, so both must be non-null whenever either method runs.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.util.List;

public final class AssembledWorkoutsResult {
    public final boolean canReadExerciseSessions;
    /**
     * The workouts, held by reference; equality defers to List.equals, so both element order and
     * element values matter.
     */
    public final List<UnifiedWorkout> workouts;
    public final WeeklyWorkoutStats weeklyStats;

    public AssembledWorkoutsResult(List<UnifiedWorkout> workouts, WeeklyWorkoutStats weeklyStats, boolean canReadExerciseSessions) {
        this.workouts = workouts;
        this.weeklyStats = weeklyStats;
        this.canReadExerciseSessions = canReadExerciseSessions;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AssembledWorkoutsResult)) {
            return false;
        }
        AssembledWorkoutsResult assembledWorkoutsResult = (AssembledWorkoutsResult) obj;
        return this.workouts.equals(assembledWorkoutsResult.workouts) && this.weeklyStats.equals(assembledWorkoutsResult.weeklyStats) && this.canReadExerciseSessions == assembledWorkoutsResult.canReadExerciseSessions;
    }

    @Override
    public final int hashCode() {
        // The fold takes workouts, then weeklyStats, then the flag, multiplying by 31 at each
        // step; the flag adds 1231 when true or 1237 when false.
        return Boolean.hashCode(this.canReadExerciseSessions) + ((this.weeklyStats.hashCode() + (this.workouts.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AssembledWorkoutsResult(workouts=" + this.workouts + ", weeklyStats=" + this.weeklyStats + ", canReadExerciseSessions=" + this.canReadExerciseSessions + ")";
    }
}
