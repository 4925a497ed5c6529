/*
 * Holds one batch of health records as a set of lists, one list per metric, each named for JSON
 * through Gson's SerializedName keys. A caller fills in only the metrics it has, and the rest stay
 * empty. totalCount then gives the size of the whole batch across every list.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Every list defaults to empty, so a batch built in Kotlin code with only some metrics named still
 * has all 25 lists and no nulls. Several lists share an entry type: MassEntry, PercentageEntry and
 * CaloriesEntry each serve more than one metric, so the JSON key, not the type, tells which metric
 * a record belongs to.
 */
data class SyncRecords(
    @SerializedName("weight") val weight: List<WeightEntry> = emptyList(),
    @SerializedName("body_fat") val bodyFat: List<PercentageEntry> = emptyList(),
    @SerializedName("body_water_mass") val bodyWaterMass: List<MassEntry> = emptyList(),
    @SerializedName("lean_body_mass") val leanBodyMass: List<MassEntry> = emptyList(),
    @SerializedName("bone_mass") val boneMass: List<MassEntry> = emptyList(),
    @SerializedName("basal_metabolic_rate") val basalMetabolicRate: List<BmrEntry> = emptyList(),
    @SerializedName("sleep_sessions") val sleepSessions: List<SleepSessionEntry> = emptyList(),
    @SerializedName("heart_rate") val heartRate: List<HeartRateSeriesEntry> = emptyList(),
    @SerializedName("resting_heart_rate") val restingHeartRate: List<HeartRatePointEntry> = emptyList(),
    @SerializedName("hrv_rmssd") val hrvRmssd: List<HrvEntry> = emptyList(),
    @SerializedName("spo2") val spo2: List<PercentageEntry> = emptyList(),
    @SerializedName("steps") val steps: List<StepsEntry> = emptyList(),
    @SerializedName("exercise_sessions") val exerciseSessions: List<ExerciseSessionEntry> = emptyList(),
    @SerializedName("active_calories_burned") val activeCaloriesBurned: List<CaloriesEntry> = emptyList(),
    @SerializedName("total_calories_burned") val totalCaloriesBurned: List<CaloriesEntry> = emptyList(),
    @SerializedName("distance") val distance: List<DistanceEntry> = emptyList(),
    @SerializedName("blood_pressure") val bloodPressure: List<BloodPressureEntry> = emptyList(),
    @SerializedName("blood_glucose") val bloodGlucose: List<BloodGlucoseEntry> = emptyList(),
    @SerializedName("body_temperature") val bodyTemperature: List<TemperatureEntry> = emptyList(),
    @SerializedName("skin_temperature") val skinTemperature: List<SkinTemperatureEntry> = emptyList(),
    @SerializedName("respiratory_rate") val respiratoryRate: List<RespiratoryRateEntry> = emptyList(),
    @SerializedName("vo2_max") val vo2Max: List<Vo2MaxEntry> = emptyList(),
    @SerializedName("hydration") val hydration: List<HydrationEntry> = emptyList(),
    @SerializedName("elevation_gained") val elevationGained: List<ElevationGainedEntry> = emptyList(),
    @SerializedName("speed") val speed: List<SpeedSeriesEntry> = emptyList(),
) {
    // Adds the sizes of all 25 lists, counting each list once. For example, 3 weight entries plus
    // 2 steps entries, with every other list empty, gives 5. A list added to the class is left out
    // of this total until it is also added here.
    fun totalCount(): Int =
        weight.size + bodyFat.size + bodyWaterMass.size + leanBodyMass.size + boneMass.size +
            basalMetabolicRate.size + sleepSessions.size + heartRate.size + restingHeartRate.size +
            hrvRmssd.size + spo2.size + steps.size + exerciseSessions.size + activeCaloriesBurned.size +
            totalCaloriesBurned.size + distance.size + bloodPressure.size + bloodGlucose.size +
            bodyTemperature.size + skinTemperature.size + respiratoryRate.size + vo2Max.size +
            hydration.size + elevationGained.size + speed.size
}
