/*
 * What a service answered when asked for a workout uploaded to it earlier.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

enum class RemoteLookup {
    /** The service still holds it. */
    PRESENT,

    /** The service no longer holds it. */
    GONE,

    /** The service could not be asked or gave no clear answer. */
    FAILED,
}
