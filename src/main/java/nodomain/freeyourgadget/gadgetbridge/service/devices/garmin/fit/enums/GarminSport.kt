/*
 * FIT sport and sub-sport codes and the activity kind each stands for.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums

import java.util.Optional
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind

/**
 * Each entry pairs a sport code with a sub-sport code, with sub-sport 0 for the plain sport, so
 * entries share a sport code: RUN, TREADMILL and TRAIL_RUN are all sport 1.
 */
enum class GarminSport(val sport: Int, val subSport: Int, val activityKind: ActivityKind) {
    GENERIC(0, 0, ActivityKind.ACTIVITY),
    RUN(1, 0, ActivityKind.RUNNING),
    TREADMILL(1, 1, ActivityKind.RUNNING),
    TRAIL_RUN(1, 3, ActivityKind.RUNNING),
    BIKE(2, 0, ActivityKind.CYCLING),
    INDOOR_CYCLING(2, 6, ActivityKind.CYCLING),
    SWIM(5, 0, ActivityKind.SWIMMING),
    POOL_SWIM(5, 17, ActivityKind.SWIMMING),
    OPEN_WATER(5, 18, ActivityKind.SWIMMING),
    TRAINING(10, 0, ActivityKind.ACTIVITY),
    STRENGTH_TRAINING(10, 20, ActivityKind.STRENGTH_TRAINING),
    WALK(11, 0, ActivityKind.WALKING),
    HIKE(17, 0, ActivityKind.WALKING);

    companion object {
        /**
         * Both codes must match exactly, so an unlisted pair such as (1, 2) gives an empty
         * Optional rather than falling back to RUN.
         */
        @JvmStatic
        fun fromCodes(sport: Int, subSport: Int): Optional<GarminSport> =
            Optional.ofNullable(entries.firstOrNull { it.sport == sport && it.subSport == subSport })
    }
}
