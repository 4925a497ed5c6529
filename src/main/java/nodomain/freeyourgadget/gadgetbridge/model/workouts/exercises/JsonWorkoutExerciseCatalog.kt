/*
 * The exercises a device knows, read from its JSON catalog: {"exercises": [{"id", "name",
 * "lists": [...]}]}. A list groups exercises that a step kind offers.
 */
package nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises

data class WorkoutExercise(val id: String, val name: String, val lists: Set<String>)

class JsonWorkoutExerciseCatalog(val exercises: List<WorkoutExercise>) {
    private val index = exercises.associateBy { it.id }

    fun byId(id: String): WorkoutExercise? = index[id]

}
