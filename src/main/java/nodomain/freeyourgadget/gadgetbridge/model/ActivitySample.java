package nodomain.freeyourgadget.gadgetbridge.model;

/** What a device measured in one interval; the timestamp is in epoch seconds. */
public interface ActivitySample {
    int NOT_MEASURED = -1;

    int getTimestamp();

    ActivityKind getKind();

    int getRawKind();

    int getSteps();

    int getHeartRate();

    int getDistanceCm();

    int getActiveCalories();
}
