package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

/** One workout sport's session count: [kindCode] identifies the sport, [name] is its display name. */
data class SportCount(val kindCode: Int, val name: String, val count: Int)
