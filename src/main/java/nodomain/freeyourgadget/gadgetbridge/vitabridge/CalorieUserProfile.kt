package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Body data used for calorie estimates.
 *
 * @property weightKg body mass in kilograms.
 * @property heightCm body height in centimetres.
 * @property ageYears age in whole years.
 * @property isMale biological sex.
 * @property bodyFatPercent optional body-fat percentage (0..100).
 * @property restingHrBpm resting heart rate (bpm).
 * @property vo2Max optional VO₂max (ml/kg/min).
 */
data class CalorieUserProfile(
    val weightKg: Double,
    val heightCm: Double,
    val ageYears: Int,
    val isMale: Boolean,
    val bodyFatPercent: Double? = null,
    val restingHrBpm: Int = 60,
    val vo2Max: Double? = null,
)
