/*
 * The producers of WorkoutStatisticsActivity's view model: 0 the factory, 1 the store, 2 the
 * creation extras, all the activity's own.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import kotlin.jvm.functions.Function0;

public final class WorkoutStatisticsActivityProducer implements Function0 {
    public final WorkoutStatisticsActivity activity;
    public final byte classId;

    public WorkoutStatisticsActivityProducer(WorkoutStatisticsActivity activity, byte classId) {
        this.activity = activity;
        this.classId = classId;
    }

    @Override
    public Object invoke() {
        switch (classId) {
            case 0:
                return activity.getDefaultViewModelProviderFactory();
            case 1:
                return activity.getViewModelStore();
            default:
                return activity.getDefaultViewModelCreationExtras();
        }
    }
}
