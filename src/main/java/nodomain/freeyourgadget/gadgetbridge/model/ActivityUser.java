/*
 * Reads the user's gender, height, weight, birth date and daily goals from the app preferences
 * once, in the constructor, and keeps them in final fields that the getters return. An instance is
 * a snapshot: preferences changed later show up only in a newly created ActivityUser. Each value
 * falls back to a fixed default when its key is unset.
 */
package nodomain.freeyourgadget.gadgetbridge.model;

import java.time.LocalDate;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.util.Prefs;

/** The user's body data and daily goals, read from the "About you" preferences when created. */
public class ActivityUser {
    /**
     * Gender codes as stored under PREF_USER_GENDER; an unset preference reads as GENDER_FEMALE.
     */
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_OTHER = 2;

    public static final String PREF_USER_GENDER = "activity_user_gender";
    public static final String PREF_USER_HEIGHT_CM = "activity_user_height_cm";
    public static final String PREF_USER_WEIGHT_KG = "activity_user_weight_kg";
    public static final String PREF_USER_DATE_OF_BIRTH = "activity_user_date_of_birth";
    public static final String PREF_USER_SLEEP_DURATION = "activity_user_sleep_duration_minutes";
    /**
     * The steps goal key lacks the activity_user_ prefix of its neighbours, and saved values are
     * read by this exact string, so changing it would lose them.
     */
    public static final String PREF_USER_STEPS_GOAL = "fitness_goal";
    public static final String PREF_USER_DISTANCE_METERS = "activity_user_distance_meters";
    public static final String PREF_USER_ACTIVETIME_MINUTES = "activity_user_activetime_minutes";
    public static final String PREF_USER_STEP_LENGTH_CM = "activity_user_step_length_cm";

    private final int gender;
    private final int heightCm;
    private final int weightKg;
    private final LocalDate dateOfBirth;
    private final int sleepDurationGoal;
    private final int stepsGoal;
    private final int distanceGoalMeters;
    private final int activeTimeGoalMinutes;
    private final int stepLengthCm;

    /**
     * Calls GBApplication.getPrefs(), so the application's preferences must be available before an
     * ActivityUser is built.
     */
    public ActivityUser() {
        Prefs prefs = GBApplication.getPrefs();
        gender = prefs.getInt(PREF_USER_GENDER, GENDER_FEMALE);
        heightCm = prefs.getInt(PREF_USER_HEIGHT_CM, 175);
        weightKg = prefs.getInt(PREF_USER_WEIGHT_KG, 70);
        // The default is given as yyyy-MM-dd text rather than as a LocalDate.
        dateOfBirth = prefs.getLocalDate(PREF_USER_DATE_OF_BIRTH, "2000-01-01");
        // The default of 420 minutes is a seven-hour sleep goal.
        sleepDurationGoal = prefs.getInt(PREF_USER_SLEEP_DURATION, 420);
        stepsGoal = prefs.getInt(PREF_USER_STEPS_GOAL, 8000);
        distanceGoalMeters = prefs.getInt(PREF_USER_DISTANCE_METERS, 5000);
        activeTimeGoalMinutes = prefs.getInt(PREF_USER_ACTIVETIME_MINUTES, 60);
        stepLengthCm = prefs.getInt(PREF_USER_STEP_LENGTH_CM, 0);
    }

    public int getActivityUserGender() {
        return gender;
    }

    public int getHeightCm() {
        return heightCm;
    }

    public int getActivityUserWeightKg() {
        return weightKg;
    }

    public LocalDate getActivityUserDateOfBirth() {
        return dateOfBirth;
    }

    /** In minutes. */
    public int getSleepDurationGoal() {
        return sleepDurationGoal;
    }

    public int getStepsGoal() {
        return stepsGoal;
    }

    public int getDistanceGoalMeters() {
        return distanceGoalMeters;
    }

    public int getActiveTimeGoalMinutes() {
        return activeTimeGoalMinutes;
    }

    /** Zero when the user gave none. */
    public int getStepLengthCm() {
        return stepLengthCm;
    }
}
