package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

/** What a tap on a sport row does. */
fun interface SportClickHandler {
    fun onClick(sport: SportCount)
}
