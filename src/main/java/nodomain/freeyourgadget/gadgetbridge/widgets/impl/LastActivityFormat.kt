/*
 * How the last-activity tile describes a workout: the group its kind falls into (which stats and
 * colour it gets), the stats themselves, and the day it took place on.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind

object LastActivityFormat {
    /** Cardio shows duration, calories and heart rate; cycling and running show distance with speed or pace. */
    enum class Group { CARDIO, CYCLING, RUNNING }

    enum class StatKind { DISTANCE, DURATION, PACE, SPEED, CALORIES, AVG_HR }

    /** The day of a workout: today, yesterday, or a written date. */
    sealed class Day {
        object Today : Day()
        object Yesterday : Day()
        data class Text(val text: String) : Day()
    }

    fun group(kind: ActivityKind): Group = when {
        kind == ActivityKind.CYCLING -> Group.CYCLING
        ActivityKind.isPaceActivity(kind) -> Group.RUNNING
        else -> Group.CARDIO
    }
}
