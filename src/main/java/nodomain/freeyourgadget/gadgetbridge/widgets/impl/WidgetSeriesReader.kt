/*
 * Reads time series for dashboard widgets from every device in strategy.devices through the
 * LockHandler passed to invoke, and ClassId picks the branch. Branch 0 gathers positive VO2 max
 * values of one type, or of any type, as TimedValues. Branch 1 turns weight samples that are not
 * flagged deleted into body fat stabilizer inputs and returns the result of stabilize. The default
 * branch maps each such weight sample through a supplied function, keeps non-null results and
 * sorts them. Every branch reads from startMillis up to the query end.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.Vo2MaxSample
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatFallback
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

class WidgetSeriesReader : Function1<Any?, Any?> {
    val ClassId: Byte
    val strategy: WidgetQuery
    /**
     * Range start in milliseconds, passed to the providers unchanged. The query end is in seconds
     * and is scaled by 1000.
     */
    val startMillis: Long
    /**
     * Its type depends on ClassId: Vo2MaxSample.Type for 0, GBApplication for 1, and a
     * (DaoSession, WeightSample) -> Float? function for any other value.
     */
    val argument: Any

    constructor(strategy: WidgetQuery, startMillis: Long, argument: Any, classId: Byte) {
        this.ClassId = classId
        this.strategy = strategy
        this.startMillis = startMillis
        this.argument = argument
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        return when (ClassId.toInt()) {
            0 -> {
                val type = argument as Vo2MaxSample.Type
                val lockHandler = obj as LockHandler
                val timedValues = ArrayList<TimedValue>()
                for (gBDevice in strategy.devices as List<GBDevice>) {
                    val deviceCoordinator = gBDevice.mDeviceType.deviceCoordinator
                    lockHandler.ensureNotClosed()
                    val allSamples = deviceCoordinator.getVo2MaxSampleProvider(gBDevice, lockHandler.session)
                        .getAllSamples(startMillis, (strategy.query as DashboardQuery).timeTo * 1000L)
                    // Type ANY accepts every sample type. Timestamps are divided by 1000 to get
                    // seconds, and integer division truncates, so 1999 ms becomes 1 s.
                    timedValues.addAll(
                        allSamples
                            .filter { (type == Vo2MaxSample.Type.ANY || it.type == type) && it.value > 0.0f }
                            .map { TimedValue(it.timestamp / 1000L, it.value) }
                    )
                }
                // Values are left in device order and then provider order, with no sorting.
                timedValues
            }
            1 -> {
                val gBApplication = argument as GBApplication
                val lockHandler = obj as LockHandler
                val session = lockHandler.session
                val inputs = ArrayList<VitaBridgeBodyFatStabilizer.Input>()
                for (gBDevice in strategy.devices as List<GBDevice>) {
                    val deviceCoordinator = gBDevice.mDeviceType.deviceCoordinator
                    lockHandler.ensureNotClosed()
                    val weightSampleProvider = deviceCoordinator.getWeightSampleProvider(gBDevice, session)
                    // Devices without a weight provider contribute nothing.
                    val allSamples = if (weightSampleProvider != null) {
                        weightSampleProvider.getAllSamples(startMillis, (strategy.query as DashboardQuery).timeTo * 1000L)
                    } else {
                        null
                    }
                    // Skips samples that VitaBridgeBodyFatFallback reports as deleted for their
                    // timestamp and weight.
                    inputs.addAll(
                        (allSamples ?: emptyList())
                            .filter { !VitaBridgeBodyFatFallback.isDeleted(gBApplication, it.timestamp, it.weightKg) }
                            .map { weightSample ->
                                val timestamp = weightSample.timestamp
                                val weightKg = weightSample.weightKg
                                val impedanceOhm = weightSample.impedanceOhm
                                // Checked before each input is built, because the composition
                                // lookup uses the session.
                                lockHandler.ensureNotClosed()
                                // The timestamp stays in milliseconds here, unlike the other
                                // branches. The last argument records whether this device's
                                // coordinator supports standard impedance calibration.
                                VitaBridgeBodyFatStabilizer.Input(
                                    timestamp,
                                    weightKg,
                                    impedanceOhm,
                                    BcdUtil.composition(session, weightSample),
                                    gBDevice.mDeviceType.deviceCoordinator.supportsStandardImpedanceCalibration(gBDevice)
                                )
                            }
                    )
                }
                // stabilize runs once over the inputs from all devices together.
                VitaBridgeBodyFatStabilizer.stabilize(inputs)
            }
            else -> {
                // A null result from this function skips the sample.
                val function2 = argument as (DaoSession, WeightSample) -> Float?
                val lockHandler = obj as LockHandler
                val session = lockHandler.session
                val timedValues = ArrayList<TimedValue>()
                for (gBDevice in strategy.devices as List<GBDevice>) {
                    val deviceCoordinator = gBDevice.mDeviceType.deviceCoordinator
                    lockHandler.ensureNotClosed()
                    val weightSampleProvider = deviceCoordinator.getWeightSampleProvider(gBDevice, session)
                    val allSamples = if (weightSampleProvider != null) {
                        weightSampleProvider.getAllSamples(startMillis, (strategy.query as DashboardQuery).timeTo * 1000L)
                    } else {
                        null
                    }
                    // This deleted check gets its application from app(), not from argument.
                    timedValues.addAll(
                        (allSamples ?: emptyList())
                            .filter { !VitaBridgeBodyFatFallback.isDeleted(GBApplication.app(), it.timestamp, it.weightKg) }
                            .mapNotNull { weightSample ->
                                lockHandler.ensureNotClosed()
                                val value = function2.invoke(session, weightSample)
                                // The timestamp is truncated to seconds, as in branch 0.
                                if (value != null) TimedValue(weightSample.timestamp / 1000L, value) else null
                            }
                    )
                }
                // Returns a new sorted list, ordered by the comparator built with 15.
                timedValues.sortedBy { it.seconds }
            }
        }
    }
}
