package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

/** One workout sport's session count: [kindCode] identifies the sport, [name] is its display name. */
data class SportCount(@JvmField val kindCode: Int, @JvmField val name: String, @JvmField val count: Int)
