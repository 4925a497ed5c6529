package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.model.DistanceUnit

/** Writes workout values the way the user's units want them. */
class WorkoutValueFormatter {
    /** The label of the summary unit [unit] ("km", "km_h", "seconds_km", "calories_unit", "bpm") in the user's units. */
    fun getDisplayUnitLabel(unit: String): String {
        val imperial = GBApplication.getPrefs().distanceUnit == DistanceUnit.IMPERIAL
        return when (unit) {
            "km" -> if (imperial) "mi" else "km"
            "km_h" -> if (imperial) "mph" else "km/h"
            "seconds_km" -> if (imperial) "/mi" else "/km"
            "calories_unit" -> "kcal"
            else -> unit
        }
    }
}
