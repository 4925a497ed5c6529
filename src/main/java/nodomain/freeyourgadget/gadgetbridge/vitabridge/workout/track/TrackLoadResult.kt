/*
 * Sealed outcome of loading a track, so when expressions over it must cover all three cases.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

sealed interface TrackLoadResult {
    /**
     * Carries no data, so one shared object serves every use.
     */
    object Unavailable : TrackLoadResult

    data class ConsentRequired(val hcSessionId: String) : TrackLoadResult

    data class Loaded(val summary: TrackSummary) : TrackLoadResult
}
