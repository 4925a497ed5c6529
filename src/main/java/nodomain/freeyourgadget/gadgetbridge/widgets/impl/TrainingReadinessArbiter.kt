/*
 * Picks the training readiness to show from the scores the dashboard's devices stored (the generic
 * metric GARMIN_TRAINING_READINESS): the newest one, with the factors of the device that gave it.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.charts.TrainingReadinessReport
import nodomain.freeyourgadget.gadgetbridge.devices.GenericMetricSampleProvider
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

object TrainingReadinessArbiter {
    /** The newest readiness between [from] and [to] (epoch milliseconds) of [request]'s devices, or null. */
    fun arbitrate(handler: LockHandler, request: WidgetQuery, from: Long, to: Long): TrainingReadinessReport? {
        val (device, sample) = request.devices.mapNotNull { device ->
            GenericMetricSampleProvider.getLatestMetricSample(handler, device, MetricSample.Metric.GARMIN_TRAINING_READINESS, from, to)
                ?.let { device to it }
        }.maxByOrNull { it.second.timestamp } ?: return null
        val coordinator = device.deviceCoordinator
        val session = handler.session
        val hrv = coordinator.getHrvSummarySampleProvider(device, session)?.getLatestSample(sample.timestamp)
        return TrainingReadinessReport(
            score = sample.metricScore.toInt(),
            timestamp = sample.timestamp,
            hrvStatus = hrv?.status,
            hrvWeeklyAverage = hrv?.weeklyAverage,
            acuteLoad = coordinator.getTrainingAcuteLoadSampleProvider(device, session)?.getLatestSample(sample.timestamp)?.value?.toInt(),
            chronicLoad = coordinator.getTrainingChronicLoadSampleProvider(device, session)?.getLatestSample(sample.timestamp)?.value?.toInt(),
            sleepScore = coordinator.getSleepScoreProvider(device, session)?.getLatestSample(sample.timestamp)?.sleepScore,
            recoveryMinutes = null,
            sleepHistoryAvg = null,
            stressHistoryAvg = null,
            stressRanges = coordinator.stressRanges,
        )
    }

    /** The readiness of each of [days] days from [from] (epoch milliseconds, a day start), null where none. */
    fun dailyWinners(handler: LockHandler, request: WidgetQuery, from: Long, days: Int): List<TrainingReadinessReport?> =
        (0 until days).map { day ->
            val start = from + day * 86_400_000L
            arbitrate(handler, request, start, start + 86_399_999L)
        }
}
