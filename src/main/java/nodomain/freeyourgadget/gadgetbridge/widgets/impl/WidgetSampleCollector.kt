/*
 * Reads dashboard widget data from the database through the LockHandler passed to invoke, and the
 * constructor used sets ClassId to pick one of two branches. Branch 0 checks every device in
 * strategy.devices for its latest VO2 max sample of one type up to the query end, and writes
 * the newest value into a shared FloatRef. The other branch collects one device's positive
 * respiratory rate samples in the query range into the caller's list and marks each one as in or
 * out of a sleep range. Query bounds are in seconds and are multiplied by 1000 for the sample
 * providers. ensureNotClosed runs before each provider is fetched.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import kotlin.jvm.internal.Ref
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.Vo2MaxSample
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

class WidgetSampleCollector : Function1<Any?, Any?> {
    /**
     * Picks the branch in invoke. The VO2 max constructor sets 0 and the respiratory constructor
     * sets 1, and any non-zero value takes the respiratory branch.
     */
    val ClassId: Byte
    /**
     * devices is cast to the device list and query to the DashboardQuery holding
     * the time range in seconds.
     */
    val strategy: WidgetQuery
    val input: Any
    val output: Any

    constructor(device: GBDevice, strategy: WidgetQuery, list: MutableList<RespiratoryRateWidget.RateSample>) {
        this.ClassId = 1
        this.input = device
        this.strategy = strategy
        this.output = list
    }

    /**
     * input holds the sample type and output holds the FloatRef that receives the result.
     */
    constructor(strategy: WidgetQuery, type: Vo2MaxSample.Type, floatRef: Ref.FloatRef) {
        this.ClassId = 0
        this.strategy = strategy
        this.input = type
        this.output = floatRef
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any? {
        return when (ClassId.toInt()) {
            0 -> {
                val type = input as Vo2MaxSample.Type
                val floatRef = output as Ref.FloatRef
                val lockHandler = obj as LockHandler
                var vo2MaxSample: Vo2MaxSample? = null
                for (gBDevice in strategy.devices as List<GBDevice>) {
                    val deviceCoordinator = gBDevice.mDeviceType.deviceCoordinator
                    lockHandler.ensureNotClosed()
                    // The query end is in seconds and is scaled to milliseconds, so timeTo 1000
                    // becomes 1000000.
                    val latestSample = deviceCoordinator.getVo2MaxSampleProvider(gBDevice, lockHandler.session)
                        .getLatestSample((strategy.query as DashboardQuery).timeTo * 1000L, type)
                    // Keeps the newest sample across all devices. Because the test is strict, on
                    // equal timestamps the sample from the earlier device in the list is kept.
                    if (latestSample != null && (vo2MaxSample == null || latestSample.timestamp > vo2MaxSample.timestamp)) {
                        vo2MaxSample = latestSample
                    }
                }
                // When no device has a matching sample, floatRef keeps whatever value the caller
                // stored in it.
                if (vo2MaxSample != null) {
                    floatRef.element = vo2MaxSample.value
                }
                // The value reaches the caller only through floatRef.
                Unit
            }
            else -> {
                val gBDevice = input as GBDevice
                val collection = output as MutableCollection<RespiratoryRateWidget.RateSample>
                val lockHandler = obj as LockHandler
                val session = lockHandler.session
                val deviceType = gBDevice.mDeviceType
                // Sleep ranges are loaded only when the coordinator reports day respiratory rate
                // support. Otherwise the list stays null and every sample counts as in range.
                val sleepRanges: List<LongRange>? = if (deviceType.deviceCoordinator.supportsDayRespiratoryRate(gBDevice)) {
                    val deviceCoordinator = deviceType.deviceCoordinator
                    lockHandler.ensureNotClosed()
                    val sleepSessionProvider = deviceCoordinator.getSleepSessionProvider(gBDevice, session)
                    // LongRange includes both ends, so a sample at exactly a session's endTime
                    // counts as inside it.
                    val query = strategy.query as DashboardQuery
                    // Sleep sessions starting up to twelve hours before the queried range are included
                    sleepSessionProvider.getSleepSessions((query.timeFrom - 43200).toInt(), query.timeTo.toInt())
                        .map { LongRange(it.startTime, it.endTime) }
                } else {
                    null
                }
                val deviceCoordinator = deviceType.deviceCoordinator
                lockHandler.ensureNotClosed()
                val respiratoryRateSampleProvider = deviceCoordinator.getRespiratoryRateSampleProvider(gBDevice, session)
                // A device without a respiratory rate provider adds no samples.
                val allSamples = if (respiratoryRateSampleProvider != null) {
                    val query = strategy.query as DashboardQuery
                    respiratoryRateSampleProvider.getAllSamples(query.timeFrom * 1000L, query.timeTo * 1000L)
                } else {
                    null
                }
                // Drops zero and negative rates.
                val samples = (allSamples ?: emptyList()).filter { it.respiratoryRate > 0.0f }
                for (respiratoryRateSample in samples) {
                    val timestamp = respiratoryRateSample.timestamp
                    val respiratoryRate = respiratoryRateSample.respiratoryRate
                    val sampleTimestamp = respiratoryRateSample.timestamp
                    // Without day respiratory rate support every sample counts as lying inside one
                    val inSleepRange = sleepRanges == null || sleepRanges.any { sampleTimestamp in it }
                    collection.add(RespiratoryRateWidget.RateSample(timestamp, respiratoryRate, inSleepRange))
                }
                // Returns the same collection the constructor received, with the new samples
                // appended after any it already held.
                collection
            }
        }
    }
}
