/*
 * Shortens a long sync status string into a compact progress line in Chinese or English.
 * formatActiveProgress maps the plain syncing and waiting messages straight to the chosen
 * language. For any other status it strips ISO timestamp ranges and pulls out the first known data
 * type keyword as a localized label. It then drops a leading syncing word so the rest becomes the
 * progress tail. The label maps and regexes are read-only shared constants.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.util.regex.Pattern

internal object VitaBridgeHcStatusFormatter {

    /**
     * Holds one label in Chinese and English; the caller's preferChinese flag picks which one is
     * shown.
     */
    data class LocalizedLabel(val zh: String, val en: String)

    internal val TIME_REGEX = Regex("""\b(\d{1,2}:\d{2})\b""")
    internal val PAREN_CONTENT_REGEX = Regex("""[（(]([^()（）]+)[)）]""")
    internal val STAT_PAIR_REGEX = Regex("""([A-Za-z0-9_]+)\s*[:：]\s*(\d+)""")
    /**
     * Matches one ISO date-time token, optionally preceded by a colon and optionally followed by a
     * second token joined by "到", "to" or a hyphen, so a whole range is removed in one pass.
     */
    private val ISO_RANGE_REGEX =
        Regex("""[:：]?\s*\d{4}-\d{2}-\d{2}T[^\s]*(?:\s*(?:到|to|-)\s*\d{4}-\d{2}-\d{2}T[^\s]*)?""")

    /**
     * formatActiveProgress walks these entries in declaration order, so when a status holds
     * several keys the earliest entry here wins.
     */
    internal val DATA_TYPE_LABELS = mapOf(
        "ACTIVITY" to LocalizedLabel("活动", "Activity"),
        "SLEEP" to LocalizedLabel("睡眠", "Sleep"),
        "WORKOUTS" to LocalizedLabel("运动", "Workouts"),
        "WEIGHT" to LocalizedLabel("体重", "Weight"),
        "BODY_COMPOSITION" to LocalizedLabel("体成分", "Body composition"),
        "SPO2" to LocalizedLabel("血氧", "SpO2"),
        "HRV" to LocalizedLabel("心率变异性", "HRV"),
        "RESTING_HEART_RATE" to LocalizedLabel("静息心率", "Resting heart rate"),
        "RESPIRATORY_RATE" to LocalizedLabel("呼吸频率", "Respiratory rate"),
        "VO2MAX" to LocalizedLabel("最大摄氧量", "VO2 max"),
        "TEMPERATURE" to LocalizedLabel("体温", "Temperature"),
        "BASAL_METABOLIC_RATE" to LocalizedLabel("基础代谢", "BMR"),
        "BLOOD_PRESSURE" to LocalizedLabel("血压", "Blood pressure"),
        "BLOOD_GLUCOSE" to LocalizedLabel("血糖", "Blood glucose"),
        "HYDRATION" to LocalizedLabel("饮水", "Hydration"),
    )

    internal val RECORD_TYPE_LABELS = mapOf(
        "StepsRecord" to LocalizedLabel("步数", "Steps"),
        "HeartRate" to LocalizedLabel("心率", "Heart rate"),
        "HeartRateRecord" to LocalizedLabel("心率", "Heart rate"),
        "ActiveCaloriesBurnedRecord" to LocalizedLabel("活动热量", "Active calories"),
        "TotalCaloriesBurnedRecord" to LocalizedLabel("总热量", "Total calories"),
        "DistanceRecord" to LocalizedLabel("距离", "Distance"),
        "Sleep" to LocalizedLabel("睡眠", "Sleep"),
        "SleepSessionRecord" to LocalizedLabel("睡眠", "Sleep"),
        "Workout" to LocalizedLabel("运动", "Workouts"),
        "ExerciseSessionRecord" to LocalizedLabel("运动", "Workouts"),
        "WeightRecord" to LocalizedLabel("体重", "Weight"),
        "BodyComposition" to LocalizedLabel("体成分", "Body composition"),
        "BodyFatRecord" to LocalizedLabel("体成分", "Body composition"),
        "LeanBodyMassRecord" to LocalizedLabel("体成分", "Body composition"),
        "BoneMassRecord" to LocalizedLabel("体成分", "Body composition"),
        "BodyWaterMassRecord" to LocalizedLabel("体成分", "Body composition"),
        "OxygenSaturationRecord" to LocalizedLabel("血氧", "SpO2"),
        "HeartRateVariabilityRmssdRecord" to LocalizedLabel("HRV", "HRV"),
        "RestingHeartRateRecord" to LocalizedLabel("静息心率", "Resting heart rate"),
        "RespiratoryRateRecord" to LocalizedLabel("呼吸频率", "Respiratory rate"),
        "Vo2MaxRecord" to LocalizedLabel("最大摄氧量", "VO2 max"),
        "Temperature" to LocalizedLabel("体温", "Temperature"),
        "BodyTemperatureRecord" to LocalizedLabel("体温", "Temperature"),
        "SkinTemperatureRecord" to LocalizedLabel("皮肤温度", "Skin temperature"),
        "BasalMetabolicRateRecord" to LocalizedLabel("基础代谢", "BMR"),
        "BloodPressureRecord" to LocalizedLabel("血压", "Blood pressure"),
        "BloodGlucoseRecord" to LocalizedLabel("血糖", "Blood glucose"),
        "HydrationRecord" to LocalizedLabel("饮水", "Hydration"),
    )

    fun formatActiveProgress(longStatus: String, preferChinese: Boolean): String {
        // Both language variants are recognized, so a status produced in one language can still be
        // shown in the other.
        if (longStatus == "正在同步…" || longStatus == "Syncing…") {
            return if (preferChinese) "正在同步…" else "Syncing…"
        }
        if (longStatus == "等待同步" || longStatus == "Waiting to sync") {
            return if (preferChinese) "等待同步" else "Waiting to sync"
        }

        // Trailing separators that introduced the removed range are trimmed too, so they do not
        // end up in the tail.
        val rangeStripped = ISO_RANGE_REGEX.replace(longStatus, "").trim().trimEnd(':', '：', '-', ' ')
        var workingText = rangeStripped
        var typeLabel: String? = null

        for ((raw, loc) in DATA_TYPE_LABELS) {
            // Keys contain only letters, digits and underscores, so they need no quoting. The word
            // boundaries keep a key from matching inside a longer token, since underscore counts
            // as a word character.
            val regex = Pattern.compile("""\b${raw}\b""")
            if (regex.matcher(workingText).find()) {
                typeLabel = if (preferChinese) loc.zh else loc.en
                // Every occurrence of the matched key is removed, but only the first matching key
                // becomes the label.
                workingText = regex.matcher(workingText).replaceAll("").trim()
                break
            }
        }

        var tail = workingText
        tail = tail.removePrefix("正在同步").removePrefix("Syncing").trim()
        // Removes the colon left after the dropped prefix and any dangling separators, so a status
        // reduced to punctuation yields a blank tail and falls through to the label-only or bare
        // form below.
        tail = tail.trimStart(':', '：', ' ').trimEnd(':', '：', '·', '-', ' ')

        // Example: "Syncing HRV 3/10" with preferChinese false has no timestamp and gives "HRV" as
        // the label. It becomes "3/10" after the prefix is removed and yields "Syncing: 3/10 ·
        // HRV".
        return when {
            preferChinese -> when {
                tail.isNotBlank() && typeLabel != null -> "正在同步：${tail} · $typeLabel"
                tail.isNotBlank() -> "正在同步：$tail"
                typeLabel != null -> "正在同步：$typeLabel"
                else -> "正在同步…"
            }
            else -> when {
                tail.isNotBlank() && typeLabel != null -> "Syncing: ${tail} · $typeLabel"
                tail.isNotBlank() -> "Syncing: $tail"
                typeLabel != null -> "Syncing: $typeLabel"
                else -> "Syncing…"
            }
        }
    }
}
