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
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummaryDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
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
