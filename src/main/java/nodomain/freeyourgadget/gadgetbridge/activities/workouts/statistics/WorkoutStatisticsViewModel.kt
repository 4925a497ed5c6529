/*
 * The state of the workout statistics screen: the workouts that the database holds for one device
 * (or for all devices when none is given), counted per sport. A tap on a sport opens the Workouts
 * tab filtered to that sport's category.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummaryDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryData
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutsFragment

class WorkoutStatisticsViewModel : ViewModel() {
    /** What the sport list shows. */
    data class Statistics(val sportCounts: List<SportCount>)

    data class State(val isLoading: Boolean = false, val error: String? = null, val data: Statistics? = null)

    /** Set while a load runs. */
    @JvmField
    var loading = false

    /** The device whose workouts are counted; null counts every device's. */
    @JvmField
    var device: GBDevice? = null

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun startLoad(device: GBDevice?) {
        loading = true
        _state.value = _state.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            _state.value = try {
                State(data = Statistics(withContext(Dispatchers.IO) { countSports(device) }))
            } catch (e: Exception) {
                State(error = e.message ?: e.javaClass.simpleName)
            }
            loading = false
        }
    }

    fun reload() = startLoad(device)

    /** Shows the workouts of the sport with [kindCode] in the Workouts tab. */
    fun openSportWorkouts(kindCode: Int) {
        val app = GBApplication.app()
        val category = VitaBridgeWorkoutAssembler.categoryOf(ActivityKind.fromCode(kindCode))
        app.startActivity(
            Intent(app, ControlCenterv2::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(ControlCenterv2.EXTRA_TAB, ControlCenterv2.TAB_KEYS.indexOf("workouts"))
                .putExtra(VitaBridgeWorkoutsFragment.EXTRA_CATEGORY, category.name)
        )
    }

    /** One stored session of a sport, as the sport overview reads it. */
    data class WorkoutInput(
        val startMillis: Long,
        val totals: MetricTotals,
        val avgCadence: Double,
        val maxCadence: Double,
        val cadenceUnit: String?,
    )

    /** The stored sessions of the sport with [kindCode]: [device]'s, or every device's when none is set. */
    suspend fun workoutInputs(kindCode: Int): List<WorkoutInput> = withContext(Dispatchers.IO) {
        GBApplication.acquireDbReadOnly().use { handler ->
            val query = handler.daoSession.baseActivitySummaryDao.queryBuilder()
                .where(BaseActivitySummaryDao.Properties.ActivityKind.eq(kindCode))
            device?.let {
                val row = DBHelper.findDevice(it, handler.daoSession) ?: return@use emptyList()
                query.where(BaseActivitySummaryDao.Properties.DeviceId.eq(row.id))
            }
            query.list().mapNotNull(::workoutInput)
        }
    }

    /** The metrics of [summary]'s summaryData; the duration falls back to end minus start, the speed to distance over duration. */
    private fun workoutInput(summary: BaseActivitySummary): WorkoutInput? {
        val start = summary.startTime?.time ?: return null
        val json = summary.summaryData?.takeIf { it.isNotBlank() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        val data = ActivitySummaryData(json)
        fun number(key: String) = data.getNumber(key, 0.0).toDouble()
        val seconds = number("activeSeconds").takeIf { it > 0.0 }
            ?: ((summary.endTime?.time ?: start) - start) / 1000.0
        val distance = number("distanceMeters")
        val speed = number("averageSpeed").takeIf { it > 0.0 }
            ?: if (distance > 0.0 && seconds > 0.0) distance / seconds else 0.0
        val totals = MetricTotals(
            durationSeconds = seconds,
            distanceMeters = distance,
            calories = number("caloriesBurnt"),
            speedMetersPerSecond = speed,
            paceSecondsPerKm = if (speed > 0.0) 1000.0 / speed else 0.0,
            averageHeartRate = number("averageHR"),
            averageCadence = number("averageCadence"),
            elevationGainMeters = number("ascentMeters"),
        )
        // A cadence entry stored as {"value": .., "unit": ..} gives its unit (steps or strokes per minute).
        val cadenceUnit = (json.opt("averageCadence") as? JSONObject)?.optString("unit")?.takeIf { it.isNotBlank() }
        return WorkoutInput(start, totals, totals.averageCadence, number("maxCadence"), cadenceUnit)
    }

    private fun countSports(device: GBDevice?): List<SportCount> {
        val app = GBApplication.app()
        return GBApplication.acquireDbReadOnly().use { handler ->
            val query = handler.daoSession.baseActivitySummaryDao.queryBuilder()
            if (device != null) {
                val row = DBHelper.findDevice(device, handler.daoSession) ?: return emptyList()
                query.where(BaseActivitySummaryDao.Properties.DeviceId.eq(row.id))
            }
            query.list()
                .groupingBy { it.activityKind }
                .eachCount()
                .map { (code, count) -> SportCount(code, app.getString(ActivityKind.fromCode(code).label), count) }
                .sortedWith(compareByDescending<SportCount> { it.count }.thenBy { it.name })
        }
    }
}
