/*
 * App helpers that the shrinker merged into kotlin/TuplesKt.kt and that nothing in this program
 * calls; they belong to parts of the larger program that are not here: quick-settings tile keys,
 * the device status tint, run-length encoding, the Withings heart-rate sample merge, a chart line
 * series, deterministic test data, CSS colours and a device model check. Kept out of the build
 * (excluded-sources.txt).
 */
package kotlin

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.impl.AdapterCameraInfo
import androidx.camera.core.impl.AutoValue_Identifier
import androidx.camera.core.impl.CameraConfigs
import androidx.camera.core.impl.utils.executor.IoExecutor
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
import androidx.concurrent.futures.CallbackToFutureAdapter.SafeFuture
import androidx.concurrent.futures.ResolvableFuture
import androidx.core.os.BundleCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.impl.HealthConnectClientImpl
import androidx.health.connect.client.impl.HealthConnectClientUpsideDownImpl
import androidx.health.platform.client.proto.RequestProto
import androidx.room.DatabaseConfiguration
import androidx.room.DelegatingOpenHelper
import androidx.room.RoomConnectionManager
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.TransactionExecutor
import androidx.room.migration.Migration
import androidx.room.support.AutoClosingRoomOpenHelper
import androidx.room.support.PrePackagedCopyOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.work.`Data$$ExternalSyntheticLambda0` as OpenHelperFactoryLambda
import androidx.work.Logger
import androidx.work.impl.CleanupCallback
import androidx.work.impl.Migration_1_2
import androidx.work.impl.Processor
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.`WorkDatabase$Companion$$ExternalSyntheticLambda0` as WorkDatabaseOpenHelperFactory
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkMigration9To10
import androidx.work.impl.background.greedy.GreedyScheduler
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import androidx.work.impl.constraints.trackers.NetworkStateTrackerPre28
import androidx.work.impl.utils.PackageManagerHelper
import androidx.work.impl.utils.`PackageManagerHelper$setServiceEnabled$1` as ServiceEnabledLambda
import androidx.work.impl.utils.SerialExecutorImpl
import coil3.Image
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.NullRequestDataException
import coil3.util.FileSystemsKt
import com.google.common.base.Splitter
import com.google.zxing.aztec.AztecWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.concurrent.Executor
import kotlin.io.TextStreamsKt
import kotlin.jvm.internal.ClassReference
import kotlin.math.MathKt
import kotlin.math.roundToInt
import kotlin.text.HexFormatKt
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.AwaitKt
import lineageos.os.Concierge
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartPoint
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartSeries
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.SeriesStyle.Line
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$1` as CompanionScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$1` as NotificationsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$2` as CallsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$3` as MusicScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$4` as WeatherScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$5` as NavigationScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$6` as DatabaseScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$7` as PreferencesScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$8` as DashboardScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$9` as WidgetsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$10` as LocationScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$11` as HealthConnectScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$12` as OtherActionsScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.`DebugActivityV2$Companion$searchableScreens$screens$13` as InternetHelperScreen
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DebugActivityV2.SearchableScreen
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.AbstractWithingsActivitySample
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutDuration
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutNodeType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutStepNode
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTarget
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTargetType
import nodomain.freeyourgadget.gadgetbridge.model.workouts.WorkoutTemplate
import nodomain.freeyourgadget.gadgetbridge.model.workouts.exercises.JsonWorkoutExerciseCatalog
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.SportSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.StepSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.TargetOption
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.EnumValues
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Pace
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.PairRange
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Range
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Time
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec.Zone
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutValidationIssue
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.FieldDefinition
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.baseTypes.BaseType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionActivitiyType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionAlarm
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionAlarmLabel
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionAlarmMode
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBandedExercisesExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBatteryStatus
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBattleRopeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBenchPressExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBikeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBikeOutdoorExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionBool
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCalfRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCardioExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCarryExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionChopExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCoordinate
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCoreExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCoursePoint
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCrunchExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionCurlExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDateTime
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDayOfWeek
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDeadliftExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionDisplayMeasure
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEcgRhythmClassification
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEllipticalExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEvent
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionEventType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionExerciseCategory
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionExerciseLoadCategory
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFileType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFitBaseUnit
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFloorClimbExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionFlyeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionGoal
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionGoalRecurrence
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionGoalSource
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHipRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHipStabilityExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHipSwingExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHotKey
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHrvStatus
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionHyperextensionExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionIndoorBikeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionIndoorRowExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionIntensity
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLadderExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLanguage
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLateralRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLegCurlExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLegRaiseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLocalDateTime
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLocationSymbol
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionLungeExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionMoveExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionOlympicLiftExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPlankExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPlyoExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPoseExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPullUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionPushUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionRowExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionRunExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionRunIndoorExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSandbagExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSettingsChangeType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionShoulderPressExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionShoulderStabilityExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionShrugExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSide
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSitUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSledExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSledgeHammerExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSleepLevel
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSquatExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionStairStepperExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSubSport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSuspensionExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionSwimStroke
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTemperature
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTireExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTone
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTotalBodyExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionTricepsExtensionExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWarmUpExerciseName
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWaterType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWeatherAqi
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWeatherReport
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWeatherStatus
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktStepDuration
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktStepTarget
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktSwimDrill
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWktSwimEffort
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitionWorkoutEquipment
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.fieldDefinitions.FieldDefinitions
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.vitabridge.BmrMethod
import nodomain.freeyourgadget.gadgetbridge.vitabridge.BmrResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CalorieUserProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.DailyEnergyEstimate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.vitabridge.R
import okhttp3.Request
import org.jsoup.helper.ValidationException

class TuplesKt {
    companion object {
        /** Run-length encodes [bytes] as (count, value) pairs, with runs of at most 255 bytes. */
        @JvmStatic
        fun RLEEncode(bytes: ByteArray): ByteArray {
            // The output holds two bytes per run, so it ranges from 2 bytes (one run) to twice the
            // input (no repeats); the initial capacity covers that worst case.
            val stream = ByteArrayOutputStream(bytes.size * 2)
            // The input must be non-empty: reading index 0 of an empty array throws
            // ArrayIndexOutOfBoundsException.
            var current = bytes[0]
            // last is overwritten on every iteration and is only compared with current.
            var last: Byte = -1
            var count = 1
            for (index in 1 until bytes.size) {
                last = bytes[index]
                // The 255 cap keeps each count within one unsigned byte; a 300-byte run of the
                // same value is emitted as (255, v) followed by (45, v).
                if (last == current && count < 255) {
                    count++
                } else {
                    // write(Int) stores only the low 8 bits, so a count of 255 becomes the byte
                    // 0xFF.
                    stream.write(count)
                    // bytes[index - 1] still equals current here, because the run ended at the
                    // previous index.
                    stream.write(bytes[index - 1].toInt())
                    current = bytes[index]
                    count = 1
                }
            }
            // The final run is never flushed inside the loop, so it is written afterwards. Trace:
            // [7, 7, 9] emits (2, 7) inside the loop and (1, 9) here, giving [2, 7, 1, 9].
            stream.write(count)
            stream.write(current.toInt())
            return stream.toByteArray()
        }

        // Preference key for a tile's address; tileId 3 gives "qs_tile_3_address". cycleKey and
        // settingKey build sibling keys with the same prefix and tile id, differing only in the
        // suffix.
        @JvmStatic
        fun addressKey(tileId: Int): String {
            return "qs_tile_" + tileId + "_address"
        }

        // Tints the view's background by device state, testing busy, then initialized, then
        // connection progress, so a busy device shows the busy color even when it is also
        // initialized.
        @JvmStatic
        fun apply(
            view: View,
            device: GBDevice,
        ) {
            view.backgroundTintList = ColorStateList.valueOf(
                if ( device.isBusy ) {
                    view.context.getColor(R.color.device_status_busy)
                } else if ( device.isInitialized ) {
                    view.context.getColor(R.color.device_status_connected)
                } else if ( device.mState.equalsOrHigherThan(GBDevice.State.CONNECTING) ) {
                    view.context.getColor(R.color.device_status_connecting)
                } else {
                    // States below CONNECTING use the color resolved from the theme attribute
                    // textColorSecondary.
                    BundleCompat.resolveColor(
                        view.context,
                        FileSystemsKt.resolveTypedValueOrThrow(view, R.attr.textColorSecondary)
                    )
                }
            )
        }

        // Key with the _cycle suffix for a tile; tileId 3 gives "qs_tile_3_cycle".
        @JvmStatic
        fun cycleKey(tileId: Int): String {
            return "qs_tile_" + tileId + "_cycle"
        }

        // True when the device model, uppercased with the root locale, starts with any entry;
        // entries must therefore be uppercase to match, and an empty list gives false.
        @JvmStatic
        fun isAffectedModel(models: List<String>): Boolean {
            for (model in models) {
                if (Build.MODEL.uppercase(Locale.ROOT).startsWith(model)) {
                    return true
                }
            }
            return false
        }

        /**
         * A heart-rate-only sample gets kind, intensity, device and user of the latest sample with a known kind
         * from the previous 500 seconds; other samples are returned unchanged.
         */
        @JvmStatic
        fun mergeIfNecessary(
            provider: AbstractSampleProvider<*>,
            sample: AbstractWithingsActivitySample,
        ): AbstractWithingsActivitySample {
            // Only a sample holding nothing but a heart rate above 1, with unknown kind (−1) and
            // zero steps, distance, calories and intensity, is merged; any other sample is
            // returned as is.
            if (
                sample.steps != 0 ||
                sample.distance != 0 ||
                sample.rawKind != -1 ||
                sample.calories != 0 ||
                sample.heartRate <= 1 ||
                sample.rawIntensity != 0
            ) return sample

            // The Long timestamp is narrowed to Int for the query, whose window reaches 500 back
            // from the sample and ends at it.
            val timestamp = sample.timestamp.toInt()
            val samples = provider.getActivitySamples(timestamp - 500, timestamp)
            var latestValid: AbstractWithingsActivitySample? = null
            if (samples.isNotEmpty()) {
                // The list is scanned from its end backwards, so the last entry with a known kind
                // wins.
                for (i in samples.indices.reversed()) {
                    val current = samples[i] as AbstractWithingsActivitySample
                    if (current.rawKind != -1) {
                        latestValid = current
                        break
                    }
                }
            }

            if (latestValid != null) {
                // A new sample is created, so the input sample and the source sample stay
                // unchanged.
                val newSample = provider.createActivitySample() as AbstractWithingsActivitySample
                newSample.timestamp = sample.timestamp
                newSample.rawKind = latestValid.rawKind
                newSample.rawIntensity = latestValid.rawIntensity
                // The duration is what remains of the source sample's span after the gap: a source
                // at 1000 lasting 60 merged into a sample at 1030 gives 30.
                newSample.duration = latestValid.duration - (sample.timestamp - latestValid.timestamp)
                newSample.deviceId = latestValid.deviceId
                newSample.userId = latestValid.userId
                newSample.mProvider = latestValid.mProvider
                newSample.heartRate = sample.heartRate

                return newSample
            } else {
                return sample
            }
        }

        // Builds a line series from parallel arrays: id and color are taken at idx, and points
        // keep only positions where ys is above 0. Example: xs [1, 2, 3] with ys [5, 0, 7] gives
        // points (1, 5) and (3, 7). ys must be at least as long as xs.
        @JvmStatic
        fun `periodSpec$line`(
            tagIds: Array<String>,
            xs: LongArray,
            colors: IntArray,
            prefix: String,
            idx: Int,
            ys: IntArray,
        ): ChartSeries {
            val id = tagIds[idx]
            val points = xs.indices
                .filter { ys[it] > 0 }
                .map { ChartPoint(xs[it], ys[it]) }
            return ChartSeries(prefix, id, points, Line(colors[idx]))
        }

        /** Deterministic pseudo-random values seeded by the timestamp. */
        @JvmStatic
        fun randBool(ts: Long, threshold: Float): Boolean = Random(ts - 1420499943000L).nextFloat() < threshold

        // Each call builds a new Random from the same shifted timestamp, so a given ts always
        // yields the same value, and randBool and randFloat with the same ts draw the same first
        // float. Example: a draw of 0.25 with lo 10 and hi 20 gives 12.5.
        @JvmStatic
        fun randFloat(ts: Long, lo: Float, hi: Float): Float = lo + Random(ts - 1420499943000L).nextFloat() * (hi - lo)

        // hi is inclusive: lo 1 and hi 6 draw from 1 to 6. hi must be at least lo, otherwise
        // nextInt gets a bound of 0 or less and throws IllegalArgumentException.
        @JvmStatic
        fun randInt(lo: Int, hi: Int, ts: Long): Int = lo + Random(ts - 1420499943000L).nextInt((hi - lo + 1))

        // The draw passes through a Float, so precision is limited for wide ranges, and truncation
        // toward zero means hi is practically never returned.
        @JvmStatic
        fun randLong(ts: Long, lo: Long, hi: Long): Long = (Random(ts - 1420499943000L).nextFloat() * (hi - lo) + lo).toLong()

        // Key with the _key suffix for a tile; tileId 3 gives "qs_tile_3_key".
        @JvmStatic
        fun settingKey(tileId: Int): String = "qs_tile_" + tileId + "_key"

        // Formats an ARGB color as a CSS rgba() string; Locale.US keeps the decimal point whatever
        // the device locale. Example: 0x80FF0000 gives "rgba(255,0,0,0.502)", since 128 / 255 ≈
        // 0.502.
        @JvmStatic
        fun toCssRgba(color: Int): String = String.format(
            Locale.US, "rgba(%d,%d,%d,%.3f)",
            Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255.0,
        )
    }
}
