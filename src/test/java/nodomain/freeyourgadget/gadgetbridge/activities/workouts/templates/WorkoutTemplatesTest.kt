/*
 * Exercises workout templates against a device spec built in this class. Running allows active and
 * rest steps lasting 60–3600 s or open, with no target, a heart-rate zone up to 5 or a pace range,
 * plus an optional heart-rate range, and repeat counts of 2–20. Strength training allows
 * repetition steps whose exercise comes from the "barbell" list. The first test saves two
 * templates through WorkoutTemplateRepository and follows WorkoutTemplateListViewModel as it
 * lists, checks, duplicates and deletes them. The second calls WorkoutTemplateValidator.validate
 * directly. The ids given to step and repeat are the localIds that the issues point to.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.database.repository.WorkoutTemplateRepository
import nodomain.freeyourgadget.gadgetbridge.database.repository.WorkoutTemplateRepository.Entry
import nodomain.freeyourgadget.gadgetbridge.entities.WorkoutTemplateStepDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDuration
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDurationType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutNodeType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepNode
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTarget
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTargetType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTemplate
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.JsonWorkoutExerciseCatalog
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.WorkoutExercise
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.DurationOption
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.RepeatSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.SportSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.StepFields
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.StepSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.TargetOption
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateValidator
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutValidationIssue
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Workout templates: the list with its checks, duplicate and delete, and the device's rules. */
@RunWith(RobolectricTestRunner::class)
class WorkoutTemplatesTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val watch = GBDevice("AA:BB:CC:00:00:01", "Stratos", null, DeviceType.UNKNOWN)

    /**
     * Limits for running steps. A 300 s step fits the 60–3600 s time range, while 30 s and 5000 s
     * are reported out of range.
     */
    private val active = StepSpec(
        durations = listOf(DurationOption(WorkoutDurationType.TIME, ValueSpec.Time(60, 3600)), DurationOption(WorkoutDurationType.OPEN)),
        primaryTargets = listOf(TargetOption(WorkoutTargetType.NONE), TargetOption(WorkoutTargetType.HEART_RATE_ZONE, ValueSpec.Zone(5)),
            TargetOption(WorkoutTargetType.PACE, ValueSpec.PairRange(ValueSpec.Pace(120, 900)))),
        secondaryTargets = listOf(TargetOption(WorkoutTargetType.HEART_RATE, ValueSpec.Range(40, 220))),
    )
    /**
     * Strength steps count repetitions, take no target, and pick their exercise from the "barbell"
     * list. In the catalog below only "squat" is on that list, while "plank" is only on "core".
     */
    private val strength = StepSpec(listOf(DurationOption(WorkoutDurationType.REPETITIONS)), listOf(TargetOption(WorkoutTargetType.NONE)),
        fields = StepFields(exerciseLabel = R.string.activity_type_strength_training, exerciseList = "barbell"))
    /**
     * The spec has no entry for swimming, so a swimming template is reported as an unsupported
     * sport.
     */
    private val spec = WorkoutTemplateSpec(
        sports = mapOf(
            ActivityKind.RUNNING to SportSpec(mapOf(WorkoutStepType.ACTIVE to active, WorkoutStepType.REST to active), RepeatSpec(2, 20)),
            ActivityKind.STRENGTH_TRAINING to SportSpec(mapOf(WorkoutStepType.ACTIVE to strength)),
        ),
        nameMaxLength = 20, noteMaxLength = 50,
        exerciseCatalog = JsonWorkoutExerciseCatalog(listOf(WorkoutExercise("squat", "Squat", setOf("barbell")), WorkoutExercise("plank", "Plank", setOf("core")))),
    )

    /**
     * The default of 300 s lies inside the running time range, so a bare step(id) is valid.
     */
    private fun step(id: Int, duration: Long = 300, target: WorkoutTarget? = null, secondary: WorkoutTarget? = null) =
        WorkoutStepNode(WorkoutNodeType.STEP, id, WorkoutStepType.ACTIVE, WorkoutDuration(WorkoutDurationType.TIME, duration), target, secondary)

    private fun repeat(id: Int, count: Int, vararg children: WorkoutStepNode) =
        WorkoutStepNode(WorkoutNodeType.REPEAT, id, repeatCount = count, children = children.toList())

    /**
     * Every template is a running one with no note, named "Intervals" unless another name is
     * given.
     */
    private fun run(vararg steps: WorkoutStepNode, name: String = "Intervals") = WorkoutTemplate(ActivityKind.RUNNING, name, null, steps.toList())

    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun theListChecksEachTemplateAndDuplicatesAndDeletes() {
        // Step 1, then group 2 repeating steps 3 (zone 4) and 4 six times. The count 6 lies within
        // 2–20 and zone 4 within 5, so this template has no issues.
        val intervals = run(step(1), repeat(2, 6, step(3, target = WorkoutTarget(WorkoutTargetType.HEART_RATE_ZONE, zone = 4)), step(4)))
        val intervalsId = WorkoutTemplateRepository.save(watch, intervals)
        // A repeat count of 1 is below the minimum of 2, so this template gets one issue on group
        // 1.
        val brokenId = WorkoutTemplateRepository.save(watch, run(repeat(1, 1, step(2)), name = "Broken"))
        val model = WorkoutTemplateListViewModel()
        // The cast throws if the model's list holds anything other than Entry items.
        fun entries() = model.items.value.map { it as Entry }

        model.refresh(watch, spec)
        waitFor { entries().size == 2 }
        // Each entry carries the issues found when checking it against the spec passed to refresh.
        // The entries come back with "Broken" first.
        assertEquals(listOf("Broken" to listOf(WorkoutValidationIssue(R.string.workout_error_repeat_count_out_of_range, 1)), "Intervals" to emptyList()),
            entries().map { it.template.name to it.issues })
        // The template loaded back is equal to the one saved, steps and targets included.
        assertEquals(intervals, entries()[1].template)

        // duplicateAndRefresh is a suspend function, hence runBlocking. The copy differs from the
        // original only in its name.
        runBlocking { model.duplicateAndRefresh(watch, spec, intervalsId, "Intervals 2") }
        waitFor { entries().size == 3 }
        assertEquals(intervals.copy(name = "Intervals 2"), entries()[2].template)

        // Deleting the broken template removes its step rows as well, which the count of 0 on its
        // TemplateId checks.
        runBlocking { model.deleteAndRefresh(watch, spec, brokenId) }
        waitFor { entries().size == 2 }
        assertEquals(listOf("Intervals", "Intervals 2"), entries().map { it.template.name })
        GBApplication.acquireDbReadOnly().use { db ->
            assertEquals(0, db.daoSession.workoutTemplateStepDao.queryBuilder().where(WorkoutTemplateStepDao.Properties.TemplateId.eq(brokenId)).count())
        }
    }

    @Test
    fun stepsAreCheckedAgainstWhatTheDeviceOffers() {
        // Reduces each issue to a pair of message resource and step id, so the expected lists can
        // be written as pairs.
        fun issues(template: WorkoutTemplate) = WorkoutTemplateValidator.validate(template, spec).map { it.res to it.localId }
        // The range 120–150 lies within the secondary limits of 40–220. The first check below
        // therefore reports only the conflict with the zone.
        val hr = WorkoutTarget(WorkoutTargetType.HEART_RATE, low = 120, high = 150)
        // A heart-rate zone with a heart-rate range on the same step measure the same thing
        assertEquals(listOf(R.string.workout_error_secondary_target_conflict to 1),
            issues(run(step(1, target = WorkoutTarget(WorkoutTargetType.HEART_RATE_ZONE, zone = 3), secondary = hr))))
        // A pace range must run from low to high inside the device's bounds; zones start at 1
        assertEquals(listOf(R.string.workout_error_value_out_of_range to 1, R.string.workout_error_value_out_of_range to 2,
            R.string.workout_error_value_out_of_range to 3),
            issues(run(step(1, target = WorkoutTarget(WorkoutTargetType.PACE, low = 400, high = 300)),
                step(2, duration = 30), step(3, target = WorkoutTarget(WorkoutTargetType.HEART_RATE_ZONE, zone = 0)))))
        // A group inside a group is flagged and its own steps are still checked
        assertEquals(listOf(R.string.workout_error_nested_repeat_not_supported to 2, R.string.workout_error_value_out_of_range to 3),
            issues(run(repeat(1, 2, repeat(2, 2, step(3, duration = 5000))))))
        // A blank name is only reported as missing; a sport the device lacks stops the checks
        assertEquals(listOf(R.string.workout_error_name_required to null, R.string.workout_error_no_steps to null), issues(run(name = " ")))
        // The missing sport is the only issue, and no "no steps" issue is added even though the
        // step list is empty.
        assertEquals(listOf(R.string.workout_error_sport_not_supported to null), issues(WorkoutTemplate(ActivityKind.SWIMMING, "Pool", null, emptyList())))
        // An exercise must be in the catalog list that the step offers
        fun lift(exercise: String) = WorkoutTemplate(ActivityKind.STRENGTH_TRAINING, "Legs", null, listOf(WorkoutStepNode(WorkoutNodeType.STEP, 1,
            WorkoutStepType.ACTIVE, WorkoutDuration(WorkoutDurationType.REPETITIONS, 8), exerciseId = exercise)))
        // "squat" is on the "barbell" list that strength steps offer, so no issues are found.
        assertEquals(emptyList<Any>(), issues(lift("squat")))
        // "plank" is in the catalog but only on the "core" list, so step 1 is reported as having
        // an unsupported exercise.
        assertEquals(listOf(R.string.workout_error_exercise_not_supported to 1), issues(lift("plank")))
    }
}
