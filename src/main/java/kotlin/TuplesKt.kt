/*
 * Gathers unrelated static helpers behind one abstract listener class: image error results,
 * run-length encoding, tile keys, status tinting, atomics, array and progression arithmetic,
 * field-definition dispatch, WorkManager assembly, camera identifiers, futures, font metadata,
 * debug screens, proto building and argument checks. Calorie estimation forms one chain: the
 * profile loaders take weight and body fat from user settings, a stored scale snapshot or sample
 * providers and pass them through profile, and estimateDailyEnergy then combines estimateBmr with
 * estimateWorkoutNetKcal. Workout validation forms another chain: validate walks the step tree
 * through validateNode, whose checks each return a string resource id or null. No mutable state is
 * shared between calls.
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

/**
 * Abstract base that answers animation start and cancel with no-ops, so subclasses only have to
 * supply onAnimationEnd and the two font callbacks; the companion object holds all static helpers.
 */
abstract class TuplesKt : ViewPropertyAnimatorListener {

    override fun onAnimationCancel() {}

    override fun onAnimationStart() {}

    abstract fun onFontRetrievalFailed(reason: Int)

    abstract fun onFontRetrieved(typeface: Typeface, isSystemFont: Boolean)

    companion object {

        // Builds the error result for a failed image request from the first factory that produces
        // an image. The request's own factory is always asked before the defaults' factory, so a
        // per-request setting overrides the global one; if every factory yields null, the result
        // carries a null image.
        @JvmStatic
        fun ErrorResult(request: ImageRequest, throwable: Throwable): ErrorResult {
            val image: Image?
            if (throwable is NullRequestDataException) {
                image = request.fallbackFactory.invoke(request)
                    ?: request.defaults.fallbackFactory.invoke(request)
                    ?: request.errorFactory.invoke(request)
                    ?: request.defaults.errorFactory.invoke(request)
            } else {
                image = request.errorFactory.invoke(request)
                    ?: request.defaults.errorFactory.invoke(request)
            }
            return coil3.request.ErrorResult(image, request, throwable)
        }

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

        /**
         * Creates a new [AtomicRef] with the given [value].
         */
        @JvmStatic
        fun <T> atomic(value: T): AtomicRef<T> {
            // The value is assigned right after construction, so the returned reference already
            // holds value when the caller receives it.
            return AtomicRef<T>().also { it.value = value }
        }

        // Tells whether value lies inside a single-valued bound, inclusive at both ends: with
        // Range min 10 and max 20, both 10 and 20 pass and 21 fails. Bound kinds without min and
        // max (Zone, EnumValues, PairRange) always pass here, so callers must check those
        // themselves.
        @JvmStatic
        fun boundInRange(
            bound: ValueSpec,
            value: Long,
        ): Boolean =
            when (bound) {
                is Range -> value in bound.min..bound.max
                is Time -> value in bound.min..bound.max
                is Pace -> value in bound.min..bound.max
                else -> true
            }

        /**
         * Returns the values from each provided array combined into a single array. For example, `concat([a, b], [], [c])` returns the array
         * `[a, b, c]`.
         *
         * @param arrays zero or more `long` arrays
         *
         * @return a single array containing all the values from the source arrays, in order
         */
        @JvmStatic
        fun concat(vararg arrays: LongArray): LongArray {
            // The total is summed as Long so that a combined length above Int.MAX_VALUE is caught
            // instead of wrapping to a negative array size.
            var length = 0L

            for (array in arrays) {
                length += array.size.toLong()
            }

            // Truncating to Int and widening back changes the value only when the total lies
            // outside the Int range, which is exactly what the check compares. With no arrays the
            // total is 0 and the result is empty.
            val size = length.toInt()
            MathKt.checkArgument(
                length == size.toLong(),
                "the total number of elements (%s) in the arrays must fit in an int",
                length
            )

            val result = LongArray(size)
            var pos = 0

            // pos advances by each array's size, so arrays land back to back in argument order; an
            // empty array copies nothing and leaves pos unchanged.
            for (array in arrays) {
                System.arraycopy(array, 0, result, pos, array.size)
                pos += array.size
            }

            return result
        }

        // Picks the field-definition subclass by the ordinal of fieldTypes; without a type a plain
        // FieldDefinition is built. The numbers must stay in step with the declaration order of
        // FieldDefinitions: inserting or reordering a constant there shifts every later mapping.
        // An ordinal past 94 throws UnsupportedOperationException naming the constant.
        @JvmStatic
        fun create(
            scale: Double,
            length: Int,
            baseUnit: Int,
            offset: Int,
            fieldName: String,
            baseType: BaseType,
            fieldTypes: FieldDefinitions?,
        ): FieldDefinition {
            if (null == fieldTypes) {
                return FieldDefinition(length, baseUnit, baseType, fieldName, scale, offset)
            } else {
                return when (fieldTypes.ordinal) {
                    0 -> FieldDefinitionAlarm(length, baseUnit, baseType, fieldName, scale, offset)
                    1 -> FieldDefinitionBool(length, baseUnit, baseType, fieldName, scale, offset)
                    2 -> FieldDefinitionDayOfWeek(length, baseUnit, baseType, fieldName, scale, offset)
                    // This type ignores the given scale and offset and always uses scale 1.0 and
                    // offset 0.
                    3 -> FieldDefinitionFileType(length, baseUnit, baseType, fieldName, 1.0, 0)
                    4 -> FieldDefinitionTemperature(length, baseUnit, baseType, fieldName, scale, offset)
                    // This type is built without any scale or offset.
                    5 -> FieldDefinitionDateTime(length, baseUnit, baseType, fieldName)
                    // This type ignores the given scale and offset and always uses scale 1.0 with
                    // a fixed offset.
                    6 -> FieldDefinitionLocalDateTime(length, baseUnit, baseType, fieldName, 1.0, -631065600)
                    7 -> FieldDefinitionCoordinate(length, baseUnit, baseType, fieldName, scale, offset)
                    8 -> FieldDefinitionActivitiyType(length, baseUnit, baseType, fieldName, scale, offset)
                    9 -> FieldDefinitionAlarmLabel(length, baseUnit, baseType, fieldName, scale, offset)
                    10 -> FieldDefinitionAlarmMode(length, baseUnit, baseType, fieldName, scale, offset)
                    11 -> FieldDefinitionBandedExercisesExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    12 -> FieldDefinitionBatteryStatus(length, baseUnit, baseType, fieldName, scale, offset)
                    13 -> FieldDefinitionBattleRopeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    14 -> FieldDefinitionBenchPressExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    15 -> FieldDefinitionBikeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    16 -> FieldDefinitionBikeOutdoorExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    17 -> FieldDefinitionCalfRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    18 -> FieldDefinitionCardioExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    19 -> FieldDefinitionCarryExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    20 -> FieldDefinitionChopExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    21 -> FieldDefinitionCoreExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    22 -> FieldDefinitionCoursePoint(length, baseUnit, baseType, fieldName, scale, offset)
                    23 -> FieldDefinitionCrunchExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    24 -> FieldDefinitionCurlExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    25 -> FieldDefinitionDeadliftExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    26 -> FieldDefinitionDisplayMeasure(length, baseUnit, baseType, fieldName, scale, offset)
                    27 -> FieldDefinitionEcgRhythmClassification(length, baseUnit, baseType, fieldName, scale, offset)
                    28 -> FieldDefinitionEllipticalExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    29 -> FieldDefinitionEvent(length, baseUnit, baseType, fieldName, scale, offset)
                    30 -> FieldDefinitionEventType(length, baseUnit, baseType, fieldName, scale, offset)
                    31 -> FieldDefinitionExerciseCategory(length, baseUnit, baseType, fieldName, scale, offset)
                    32 -> FieldDefinitionExerciseLoadCategory(length, baseUnit, baseType, fieldName, scale, offset)
                    33 -> FieldDefinitionFitBaseUnit(length, baseUnit, baseType, fieldName, scale, offset)
                    34 -> FieldDefinitionFloorClimbExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    35 -> FieldDefinitionFlyeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    36 -> FieldDefinitionGoal(length, baseUnit, baseType, fieldName, scale, offset)
                    37 -> FieldDefinitionGoalRecurrence(length, baseUnit, baseType, fieldName, scale, offset)
                    38 -> FieldDefinitionGoalSource(length, baseUnit, baseType, fieldName, scale, offset)
                    39 -> FieldDefinitionHipRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    40 -> FieldDefinitionHipStabilityExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    41 -> FieldDefinitionHipSwingExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    42 -> FieldDefinitionHotKey(length, baseUnit, baseType, fieldName, scale, offset)
                    43 -> FieldDefinitionHrvStatus(length, baseUnit, baseType, fieldName, scale, offset)
                    44 -> FieldDefinitionHyperextensionExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    45 -> FieldDefinitionIndoorBikeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    46 -> FieldDefinitionIndoorRowExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    47 -> FieldDefinitionIntensity(length, baseUnit, baseType, fieldName, scale, offset)
                    48 -> FieldDefinitionLadderExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    49 -> FieldDefinitionLanguage(length, baseUnit, baseType, fieldName, scale, offset)
                    50 -> FieldDefinitionLateralRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    51 -> FieldDefinitionLegCurlExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    52 -> FieldDefinitionLegRaiseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    53 -> FieldDefinitionLocationSymbol(length, baseUnit, baseType, fieldName, scale, offset)
                    54 -> FieldDefinitionLungeExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    55 -> FieldDefinitionMoveExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    56 -> FieldDefinitionOlympicLiftExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    57 -> FieldDefinitionPlankExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    58 -> FieldDefinitionPlyoExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    59 -> FieldDefinitionPoseExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    60 -> FieldDefinitionPullUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    61 -> FieldDefinitionPushUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    62 -> FieldDefinitionRowExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    63 -> FieldDefinitionRunExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    64 -> FieldDefinitionRunIndoorExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    65 -> FieldDefinitionSandbagExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    66 -> FieldDefinitionSettingsChangeType(length, baseUnit, baseType, fieldName, scale, offset)
                    67 -> FieldDefinitionShoulderPressExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    68 -> FieldDefinitionShoulderStabilityExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    69 -> FieldDefinitionShrugExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    70 -> FieldDefinitionSide(length, baseUnit, baseType, fieldName, scale, offset)
                    71 -> FieldDefinitionSitUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    72 -> FieldDefinitionSledExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    73 -> FieldDefinitionSledgeHammerExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    74 -> FieldDefinitionSleepLevel(length, baseUnit, baseType, fieldName, scale, offset)
                    75 -> FieldDefinitionSport(length, baseUnit, baseType, fieldName, scale, offset)
                    76 -> FieldDefinitionSquatExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    77 -> FieldDefinitionStairStepperExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    78 -> FieldDefinitionSubSport(length, baseUnit, baseType, fieldName, scale, offset)
                    79 -> FieldDefinitionSuspensionExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    80 -> FieldDefinitionSwimStroke(length, baseUnit, baseType, fieldName, scale, offset)
                    81 -> FieldDefinitionTireExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    82 -> FieldDefinitionTone(length, baseUnit, baseType, fieldName, scale, offset)
                    83 -> FieldDefinitionTotalBodyExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    84 -> FieldDefinitionTricepsExtensionExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    85 -> FieldDefinitionWarmUpExerciseName(length, baseUnit, baseType, fieldName, scale, offset)
                    86 -> FieldDefinitionWaterType(length, baseUnit, baseType, fieldName, scale, offset)
                    87 -> FieldDefinitionWeatherAqi(length, baseUnit, baseType, fieldName, scale, offset)
                    88 -> FieldDefinitionWeatherReport(length, baseUnit, baseType, fieldName, scale, offset)
                    89 -> FieldDefinitionWeatherStatus(length, baseUnit, baseType, fieldName, scale, offset)
                    90 -> FieldDefinitionWktStepDuration(length, baseUnit, baseType, fieldName, scale, offset)
                    91 -> FieldDefinitionWktStepTarget(length, baseUnit, baseType, fieldName, scale, offset)
                    92 -> FieldDefinitionWktSwimDrill(length, baseUnit, baseType, fieldName, scale, offset)
                    93 -> FieldDefinitionWktSwimEffort(length, baseUnit, baseType, fieldName, scale, offset)
                    94 -> FieldDefinitionWorkoutEquipment(length, baseUnit, baseType, fieldName, scale, offset)
                    else -> throw UnsupportedOperationException(fieldTypes.toString())
                }
            }
        }

        /**
         * Builds the WorkManager instance: its task executor, the Room database holding the work state,
         * the constraint trackers, the processor and the schedulers.
         */
        @JvmStatic
        fun createWorkManager(
            context: Context,
            configuration: Request,
        ): WorkManagerImpl {
            val backgroundExecutor = configuration.headers as Executor
            // The task-executor object collects the main-thread Handler (body), an IoExecutor
            // wrapping the object itself (tags), a serial executor over the background executor
            // (url), a coroutine dispatcher on that serial executor (method) and a coroutine scope
            // on that dispatcher (headers). The same object is later handed to the trackers, the
            // processor, the schedulers and WorkManagerImpl.
            val taskExecutor = Request.Builder(0)
            taskExecutor.body = Handler(Looper.getMainLooper())
            taskExecutor.tags = IoExecutor(taskExecutor)
            // This serial executor is read back from url below and becomes the database's query
            // executor.
            val serialExecutor = SerialExecutorImpl(backgroundExecutor)
            taskExecutor.url = serialExecutor
            val taskDispatcher = AwaitKt.from(serialExecutor)
            taskExecutor.method = taskDispatcher
            AwaitKt.from(SerialExecutorImpl(backgroundExecutor))
            taskExecutor.headers = AwaitKt.CoroutineScope(taskDispatcher)

            val applicationContext = context.applicationContext
            val queryExecutor = taskExecutor.url as SerialExecutorImpl
            val builder: RoomDatabase.Builder<WorkDatabase>
            // A test configuration builds an unnamed, in-memory database that allows queries on
            // the main thread; otherwise the database is file-backed under a fixed name and uses
            // its own open-helper factory.
            if (context.resources.getBoolean(R.bool.workmanager_test_configuration)) {
                builder = RoomDatabase.Builder(applicationContext, null)
                builder.allowMainThreadQueries = true
            } else {
                if ("androidx.work.workdb".isBlank()) {
                    throw IllegalArgumentException(
                        "Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder"
                    )
                }
                builder = RoomDatabase.Builder(applicationContext, "androidx.work.workdb")
                builder.supportOpenHelperFactory = WorkDatabaseOpenHelperFactory(applicationContext, 0.toByte())
            }
            // Setting the query executor before the executor resolution below means transactions
            // will fall back to this same serial executor.
            builder.queryExecutor = queryExecutor
            val callbacks = builder.callbacks
            // CleanupCallback goes into the same callback list that the DatabaseConfiguration
            // receives, so it runs whenever this database is opened.
            callbacks.add(CleanupCallback())
            // Migrations are registered in version order; hand-written ones are mixed with
            // WorkMigration9To10 instances built for specific start and end versions, such as 2 to
            // 3 and 21 to 22.
            builder.addMigrations( Migration_1_2.INSTANCE )
            builder.addMigrations( WorkMigration9To10(applicationContext, 2, 3) )
            builder.addMigrations( Migration_1_2.`INSTANCE$5` )
            builder.addMigrations( Migration_1_2.`INSTANCE$6` )
            builder.addMigrations( WorkMigration9To10(applicationContext, 5, 6) )
            builder.addMigrations( Migration_1_2.`INSTANCE$7` )
            builder.addMigrations( Migration_1_2.`INSTANCE$8` )
            builder.addMigrations( Migration_1_2.`INSTANCE$9` )
            builder.addMigrations( WorkMigration9To10(applicationContext) )
            builder.addMigrations( WorkMigration9To10(applicationContext, 10, 11) )
            builder.addMigrations( Migration_1_2.`INSTANCE$1` )
            builder.addMigrations( Migration_1_2.`INSTANCE$2` )
            builder.addMigrations( Migration_1_2.`INSTANCE$3` )
            builder.addMigrations( Migration_1_2.`INSTANCE$4` )
            builder.addMigrations( WorkMigration9To10(applicationContext, 21, 22) )
            // Missing migration paths do not fail opening, and a downgrade may drop and recreate
            // all tables, losing stored work state instead of crashing.
            builder.requireMigration = false
            builder.allowDestructiveMigrationOnDowngrade = true
            builder.allowDestructiveMigrationForAllTables = true

            val configuredQueryExecutor = builder.queryExecutor
            // Executor resolution: with neither executor set both become the shared IO thread
            // executor; with only the query executor set, transactions reuse it; with only the
            // transaction executor set, queries reuse it. Here the query executor was set above,
            // so the second branch applies.
            if (configuredQueryExecutor == null && builder.transactionExecutor == null) {
                val ioExecutor = ArchTaskExecutor.sIOThreadExecutor
                builder.transactionExecutor = ioExecutor
                builder.queryExecutor = ioExecutor
            } else if (configuredQueryExecutor != null && builder.transactionExecutor == null) {
                builder.transactionExecutor = configuredQueryExecutor
            } else if (configuredQueryExecutor == null) {
                builder.queryExecutor = builder.transactionExecutor
            }

            val migrationStartAndEndVersions = builder.migrationStartAndEndVersions
            val migrationsNotRequiredFrom = builder.migrationsNotRequiredFrom
            // A version that both appears in a registered migration and is listed as needing no
            // migration is contradictory and is rejected before any database object is created.
            if (!migrationStartAndEndVersions.isEmpty()) {
                for (version in migrationStartAndEndVersions) {
                    val intValue = (version as Number).toInt()
                    if (migrationsNotRequiredFrom.contains(intValue)) {
                        throw IllegalArgumentException(
                            "Inconsistency detected. A Migration was supplied to addMigration() that has a start or end version equal to a start version supplied to fallbackToDestructiveMigrationFrom(). Start version is: " + intValue
                        )
                    }
                }
            }

            // Without a configured factory a default open-helper factory is built; the file-backed
            // path always sets one, so only the test configuration reaches the default.
            val factory: SupportSQLiteOpenHelper.Factory = builder.supportOpenHelperFactory ?: AztecWriter(10.toByte())
            val allowMainThreadQueries = builder.allowMainThreadQueries
            val builderContext = builder.context
            val manager = builderContext.getSystemService("activity") as? ActivityManager
            // Write-ahead logging is used unless the activity manager is unavailable or reports a
            // low-RAM device, in which case TRUNCATE journaling is chosen.
            val journalMode = if (manager != null && !manager.isLowRamDevice) {
                RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING
            } else {
                RoomDatabase.JournalMode.TRUNCATE
            }
            val resolvedQueryExecutor = builder.queryExecutor
                ?: throw IllegalArgumentException("Required value was null.")
            val transactionExecutor = builder.transactionExecutor
                ?: throw IllegalArgumentException("Required value was null.")
            // The configuration is assembled once; later steps read migrations, callbacks,
            // converters and executors from it rather than from the builder.
            val databaseConfiguration = DatabaseConfiguration(
                builderContext, builder.name, factory, builder.migrationContainer, callbacks,
                allowMainThreadQueries, journalMode, resolvedQueryExecutor, transactionExecutor, null,
                builder.requireMigration, builder.allowDestructiveMigrationOnDowngrade, migrationsNotRequiredFrom,
                null, null, null, builder.typeConverters, builder.autoMigrationSpecs,
                builder.allowDestructiveMigrationForAllTables, null, null
            )

            // Instantiate the generated "<Database>_Impl" class next to the database class.
            val databaseClass = Concierge.getJavaClass(builder.klass)
            // A class in the default package has no package, so the empty string keeps the
            // generated name unqualified.
            val packageName = databaseClass.getPackage()?.name ?: ""
            val canonicalName = databaseClass.canonicalName
            // Dots of nested classes become underscores: Outer.Inner in package p resolves to
            // p.Outer_Inner_Impl, and a top-level WorkDatabase in p gives p.WorkDatabase_Impl.
            val implName = (if (packageName.length != 0) canonicalName.substring(packageName.length + 1) else canonicalName)
                .replace('.', '_') + "_Impl"
            val instance: Any
            try {
                // The class is loaded and initialized through the database class's own class
                // loader, so generated code packaged alongside it is found.
                val implClass = Class.forName(
                    if (packageName.length == 0) implName else "$packageName.$implName",
                    true,
                    databaseClass.classLoader
                )
                instance = implClass.getDeclaredConstructor().newInstance()
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(
                    "Cannot find implementation for " + databaseClass.canonicalName + ". " + implName +
                        " does not exist. Is Room annotation processor correctly configured?",
                    e
                )
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot access the constructor " + databaseClass.canonicalName, e)
            } catch (e: InstantiationException) {
                throw RuntimeException("Failed to create an instance of " + databaseClass.canonicalName, e)
            }

            val database = instance as RoomDatabase
            database.useTempTrackingTable = true
            // A database that does not implement createOpenDelegate throws NotImplementedError,
            // which becomes null here.
            val openDelegate: RoomOpenDelegate? = try {
                database.createOpenDelegate()
            } catch (e: NotImplementedError) {
                null
            }
            if (openDelegate == null) {
                RoomConnectionManager(databaseConfiguration, OpenHelperFactoryLambda(database))
                throw NullPointerException()
            }
            database.connectionManager = RoomConnectionManager(databaseConfiguration, openDelegate)
            database.internalTracker = database.createInvalidationTracker()

            // Every required spec class must be matched by a configured spec instance: configured
            // specs are scanned from last to first and the first instance of the class wins, so
            // with two instances of one class the later one is used and the earlier one stays
            // unmarked.
            val autoMigrationSpecMap = LinkedHashMap<Any, Any>()
            val requiredAutoMigrationSpecClasses = database.getRequiredAutoMigrationSpecClasses()
            val specCount = requiredAutoMigrationSpecClasses.size
            val usedSpecs = BooleanArray(specCount)
            val configuredSpecs = databaseConfiguration.autoMigrationSpecs
            for (specClass in requiredAutoMigrationSpecClasses) {
                val reference = specClass as ClassReference
                var foundIndex = -1
                for (index in configuredSpecs.indices.reversed()) {
                    if (reference.isInstance(configuredSpecs[index])) {
                        usedSpecs[index] = true
                        foundIndex = index
                        break
                    }
                }
                if (foundIndex < 0) {
                    throw IllegalArgumentException(
                        "A required auto migration spec (" + reference.qualifiedName + ") is missing in the database configuration."
                    )
                }
                autoMigrationSpecMap[reference] = configuredSpecs[foundIndex]
            }
            // Any configured spec that no required class claimed is rejected, and so is any index
            // at or beyond the number of required classes, so there can never be more configured
            // specs than required ones.
            for (index in configuredSpecs.indices.reversed()) {
                if (index >= specCount || !usedSpecs[index]) {
                    throw IllegalArgumentException(
                        "Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder."
                    )
                }
            }

            // A generated migration is added only when no migration is registered yet for the same
            // start and end versions, so a hand-written migration for, say, 3 to 4 takes
            // precedence.
            for (migration in database.createAutoMigrations(autoMigrationSpecMap) as List<Migration>) {
                val startVersion = migration.startVersion.toInt()
                val endVersion = migration.endVersion.toInt()
                val migrationContainer = databaseConfiguration.migrationContainer
                val values = migrationContainer.values
                val containsKey = if (values.containsKey(startVersion)) {
                    val byEndVersion = (values[startVersion] as Map<*, *>?) ?: emptyMap<Any?, Any?>()
                    byEndVersion.containsKey(endVersion)
                } else {
                    false
                }
                if (!containsKey) {
                    migrationContainer.addMigration(migration)
                }
            }

            // Type converters follow the same matching as the specs: each converter class required
            // by a DAO takes the last configured instance of that class, and configured converters
            // that nothing claimed are rejected afterwards.
            val requiredTypeConverterClasses = database.getRequiredTypeConverterClasses()
            val usedConverters = BooleanArray(requiredTypeConverterClasses.size)
            val typeConverters = databaseConfiguration.typeConverters
            for (entry in requiredTypeConverterClasses.entries) {
                val daoClass = entry.key as ClassReference
                for (converterClass in entry.value as List<ClassReference>) {
                    var foundIndex = -1
                    for (index in typeConverters.indices.reversed()) {
                        if (converterClass.isInstance(typeConverters[index])) {
                            usedConverters[index] = true
                            foundIndex = index
                            break
                        }
                    }
                    if (foundIndex < 0) {
                        throw IllegalArgumentException(
                            "A required type converter (" + converterClass.qualifiedName + ") for " +
                                daoClass.qualifiedName + " is missing in the database configuration."
                        )
                    }
                    // The converter is stored under its class, so a class required by several DAOs
                    // maps to one shared instance.
                    database.typeConverters.put(converterClass, typeConverters[foundIndex])
                }
            }
            for (index in typeConverters.indices.reversed()) {
                if (!usedConverters[index]) {
                    throw IllegalArgumentException(
                        "Unexpected type converter " + typeConverters[index] +
                            ". Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder."
                    )
                }
            }

            // The query executor is used as is, while the transaction executor is wrapped in
            // TransactionExecutor.
            database.internalQueryExecutor = databaseConfiguration.queryExecutor
            database.internalTransactionExecutor = TransactionExecutor(databaseConfiguration.transactionExecutor)
            // The database scope runs on the query executor with a SupervisorJob, so one failed
            // child coroutine does not cancel its siblings; the transaction context adds the
            // transaction executor's dispatcher on top of that scope's context.
            val coroutineScope = AwaitKt.CoroutineScope(
                AwaitKt.from(database.internalQueryExecutor).plus(AwaitKt.SupervisorJob())
            )
            database.coroutineScope = coroutineScope
            database.transactionContext = coroutineScope.coroutineContext
                .plus(AwaitKt.from(database.internalTransactionExecutor))
            database.allowMainThreadQueries = databaseConfiguration.allowMainThreadQueries

            var prePackagedHelper: SupportSQLiteOpenHelper? = database.connectionManager.getSupportOpenHelper()
            while (prePackagedHelper != null && prePackagedHelper !is PrePackagedCopyOpenHelper) {
                prePackagedHelper = if (prePackagedHelper is DelegatingOpenHelper) prePackagedHelper.delegate else null
            }
            var autoClosingHelper: SupportSQLiteOpenHelper? = database.connectionManager.getSupportOpenHelper()
            while (autoClosingHelper != null && autoClosingHelper !is AutoClosingRoomOpenHelper) {
                autoClosingHelper = if (autoClosingHelper is DelegatingOpenHelper) autoClosingHelper.delegate else null
            }
            val workDatabase = database as WorkDatabase

            val appContext = context.applicationContext
            // Three trackers share one tracker class and differ only in the byte argument; the
            // network tracker exists only below API level 28 and is null from 28 on.
            val batteryChargingTracker = BatteryNotLowTracker(appContext.applicationContext, taskExecutor, 1.toByte())
            val batteryNotLowTracker = BatteryNotLowTracker(appContext.applicationContext, taskExecutor, 0.toByte())
            val networkStateTracker = if (Build.VERSION.SDK_INT < 28) {
                NetworkStateTrackerPre28(appContext.applicationContext, taskExecutor)
            } else {
                null
            }
            val storageNotLowTracker = BatteryNotLowTracker(appContext.applicationContext, taskExecutor, 2.toByte())
            // The trackers object holds the application context (url), the charging tracker
            // (method), the battery-not-low tracker (headers), the network tracker (body) and the
            // storage-not-low tracker (tags); the greedy scheduler and WorkManagerImpl both
            // receive it.
            val trackers = Request.Builder(0)
            trackers.url = appContext
            trackers.method = batteryChargingTracker
            trackers.headers = batteryNotLowTracker
            trackers.body = networkStateTracker
            trackers.tags = storageNotLowTracker

            // The processor receives the finished database, which is why all database wiring
            // completes before this point.
            val processor = Processor(context.applicationContext, configuration, taskExecutor, workDatabase)
            val schedulers = TextStreamsKt.createListBuilder()
            val systemJobScheduler = SystemJobScheduler(context, workDatabase, configuration)
            // SystemJobService is enabled in the package manager before the system job scheduler
            // joins the list, so jobs scheduled through it have an enabled service to run in.
            PackageManagerHelper.setComponentEnabled(
                context.packageManager,
                ComponentName(context, SystemJobService::class.java),
                true,
                ServiceEnabledLambda.INSTANCE
            )
            Logger.LogcatLogger.get().debug(Schedulers.TAG, "Created SystemJobScheduler and enabled SystemJobService")
            // The system job scheduler is first and the greedy scheduler second; the built list
            // keeps that order.
            schedulers.add(systemJobScheduler)
            schedulers.add(
                GreedyScheduler(context, configuration, trackers, processor, Splitter(processor, taskExecutor), taskExecutor)
            )
            val builtSchedulers = TextStreamsKt.build(schedulers)

            return WorkManagerImpl(
                context.applicationContext, configuration, taskExecutor, workDatabase,
                builtSchedulers, processor, trackers
            )
        }

        // Key with the _cycle suffix for a tile; tileId 3 gives "qs_tile_3_cycle".
        @JvmStatic
        fun cycleKey(tileId: Int): String {
            return "qs_tile_" + tileId + "_cycle"
        }

        /** Default gross MET per workout category. */
        @JvmStatic
        fun defaultGrossMet(category: WorkoutCategory): Double = when (category.ordinal) {
            // Values are picked by ordinal, so they follow the declaration order of
            // WorkoutCategory; reordering that enum silently changes each category's MET. Example:
            // ordinal 1 gives 8.3, which estimateWorkoutNetKcal turns into a net MET of 7.3.
            0 -> 4.0
            1 -> 8.3
            2 -> 7.5
            3 -> 3.5
            4 -> 7.0
            5 -> 4.5
            else -> throw NoWhenBranchMatchedException()
        }

        /** True when [a] equals [b], or when [a] is [b] wrapped in one outer pair of parentheses. */
        @JvmStatic
        fun defaultValueEqualsCommon(
            a: String,
            b: String?,
        ): Boolean {
            if (a == b) {
                return true
            }
            // Without a leading "(" only exact equality could match, and it already failed; a null
            // b reaches the final comparison and yields false there.
            if (a.isEmpty() || !a.startsWith("(")) {
                return false
            }

            // The depth scan makes sure the opening "(" is closed only by the very last character:
            // "(a)(b)" returns to depth 0 at index 2 and is rejected, while "((a))" returns to 0
            // only at its end and is accepted.
            var depth = 0
            for (i in a.indices) {
                when (a[i]) {
                    '(' -> ++depth
                    ')' -> {
                        --depth
                        if (depth == 0 && i != a.length - 1) {
                            return false
                        }
                    }
                }
            }
            // An unbalanced string such as "((a)" ends with depth 1 and is rejected.
            if (depth != 0) {
                return false
            }
            // One wrapper layer and surrounding whitespace are dropped before comparing: "( x )"
            // equals "x", and "((x))" matches "(x)" but not "x".
            return a.substring(1, a.length - 1).trim() == b
        }

        // Returns the string resource id of the first problem with a step's duration, or null when
        // it is acceptable. The duration's type must be offered in spec.durations, an open-ended
        // duration (plus) is allowed only when the option allows it, and then the value is checked
        // against the option's bound.
        @JvmStatic
        fun durationIssue(
            spec: StepSpec,
            duration: WorkoutDuration?,
        ): Int? {
            val option = duration?.let { d -> spec.durations.firstOrNull { it.type == d.type } }
            return when {
                duration == null || option == null -> R.string.workout_error_duration_not_supported
                duration.plus && !option.plus -> R.string.workout_error_duration_not_supported
                else -> {
                    val bound = option.value
                    val value = duration.value
                    // All bounds are inclusive. Zone values start at 1 whatever the bound's
                    // minimum, so with max 5 the values 1 to 5 pass. Enum bounds need only some
                    // value, and a PairRange bound never accepts a single duration. Example: Range
                    // 60..3600 with value 30 gives workout_error_value_out_of_range.
                    val ok = when (bound) {
                        // An option without a bound accepts any value, including none.
                        null -> true
                        is Range -> value != null && value in bound.min..bound.max
                        is Time -> value != null && value in bound.min..bound.max
                        is Zone -> value != null && value in 1..bound.max
                        is Pace -> value != null && value in bound.min..bound.max
                        is EnumValues -> value != null
                        is PairRange -> false
                    }
                    if (ok) null else R.string.workout_error_value_out_of_range
                }
            }
        }

        /**
         * Body fat percentage for [sample]: the effective composition of the latest stabilized sample of the
         * preceding two weeks, otherwise the composition of [sample] itself. Values outside 4–60 % give null.
         */
        @JvmStatic
        fun effectiveBodyFat(session: DaoSession, provider: TimeSampleProvider<*>, sample: WeightSample): Double? {
            val from = sample.timestamp - 1209600000L
            // The window start is clamped at 0 so early timestamps give no negative query bound;
            // the window ends at the sample itself, so later samples never count.
            val samples = provider.getAllSamples(if (from < 0L) 0L else from, sample.timestamp)
            val stabilized = ResultKt.stabilizeSamples(session, samples)
            // The last stabilized sample that carries an effective composition wins.
            val latest = stabilized.lastOrNull { it.effectiveComposition != null }
            val composition = latest?.effectiveComposition
            // The sample's own composition is consulted only when no windowed sample had one, so
            // an implausible windowed value does not trigger this fallback.
            val bodyFat = if (composition != null) {
                composition.bodyFatPercent
            } else {
                BcdUtil.composition(session, sample)?.bodyFatPercent
            }
            // The range is inclusive: 4.0 and 60.0 are kept, while 3.9 becomes null.
            return bodyFat?.takeIf { it in 4.0f..60.0f }?.toDouble()
        }

        /** Katch–McArdle when a plausible body fat is known, Mifflin–St Jeor otherwise; never below 800 kcal. */
        @JvmStatic
        fun estimateBmr(profile: CalorieUserProfile): BmrResult {
            // Weight is clamped to 30–250 kg for both formulas, so an entered 20 kg counts as 30.
            val weightKg = profile.weightKg.coerceIn(30.0, 250.0)
            val bodyFatPercent = profile.bodyFatPercent
            // The lean-mass branch runs only for body fat within 4–60 %; a null or implausible
            // value uses the height, age and sex formula instead.
            if (bodyFatPercent != null && 4.0 <= bodyFatPercent && bodyFatPercent <= 60.0) {
                // Example: 80 kg at 20 % body fat gives 0.8 × 80 × 21.6 + 370 = 1752.4 kcal.
                val kcal = (1.0 - bodyFatPercent / 100.0) * weightKg * 21.6 + 370.0
                return BmrResult(if (kcal < 800.0) 800.0 else kcal, BmrMethod.KATCH_MCARDLE)
            }
            // Height is clamped to 100–240 cm and age to 12–100 years. Example: 180 cm, 80 kg, 30
            // years, male gives 1125 + 800 − 150 + 5 = 1780 kcal; the same inputs for a female
            // give 1614 kcal.
            val kcal = profile.heightCm.coerceIn(100.0, 240.0) * 6.25 + weightKg * 10.0 -
                profile.ageYears.coerceIn(12, 100) * 5.0 + (if (profile.isMale) 5.0 else -161.0)
            // The 800 kcal floor applies to both methods, and the reported method stays the same
            // when the floor replaces the computed value.
            return BmrResult(if (kcal < 800.0) 800.0 else kcal, BmrMethod.MIFFLIN_ST_JEOR)
        }

        /**
         * Energy of one day: the BMR share of the elapsed minutes plus, per hour, the active calories outside
         * workouts and the workouts' calories spread over their duration.
         */
        @JvmStatic
        fun estimateDailyEnergy(
            date: LocalDate,
            profile: CalorieUserProfile,
            minutesOfDay: Int,
            hourlyActiveKcal: FloatArray,
            workouts: List<UnifiedWorkout>,
            zone: ZoneId,
        ): DailyEnergyEstimate {
            // The BMR is spread evenly over the day and only elapsed minutes count: minutesOfDay
            // 720 with 1800 kcal per day gives 900 kcal. Minutes below 0 or above 1440 are
            // clamped.
            val bmr = estimateBmr(profile)
            val minutes = minutesOfDay.coerceIn(0, 1440)
            val kcalPerDay = bmr.kcalPerDay
            val bmrKcal = (minutes / 1440.0 * kcalPerDay).roundToInt()
            // Hours are fixed 60-minute slots from local midnight in zone, so on a day with a
            // clock change the 24 slots do not line up exactly with local clock hours.
            val dayStartMs = date.atStartOfDay(zone).toInstant().toEpochMilli()
            val hourly = FloatArray(24)
            val workoutKcal = ArrayList<Pair<UnifiedWorkout, Double>>(workouts.size)
            for (workout in workouts) {
                val activeCaloriesKcal = workout.activeCaloriesKcal
                // Each workout's calories come from estimateWorkoutNetKcal, but a positive
                // recorded value replaces the estimate for every category except STRENGTH, which
                // always keeps the estimate.
                var kcal = estimateWorkoutNetKcal(workout.category, workout.durationMinutes, workout.avgHeartRate, profile)
                if (workout.category != WorkoutCategory.STRENGTH && activeCaloriesKcal != null && activeCaloriesKcal > 0) {
                    kcal = activeCaloriesKcal
                }
                workoutKcal.add(Pair(workout, kcal.toDouble()))
            }
            var restActiveTotal = 0.0
            var workoutTotal = 0.0
            // For each hour, workouts add calories in proportion to their overlap with the hour,
            // and the recorded active calories count only for the part of the hour not covered by
            // workouts, so the two are not counted twice.
            for (hour in 0 until 24) {
                val hourStart = hour * 3600000L + dayStartMs
                val hourEnd = hourStart + 3600000L
                var coveredMs = 0L
                var hourWorkoutKcal = 0.0
                for (pair in workoutKcal) {
                    val workout = pair.first
                    val kcal = pair.second
                    val startTimeMs = workout.startTimeMs
                    val endTimeMs = workout.endTimeMs
                    val overlapStart = Math.max(hourStart, startTimeMs)
                    val overlapEnd = Math.min(hourEnd, endTimeMs)
                    if (overlapEnd > overlapStart) {
                        val overlap = overlapEnd - overlapStart
                        coveredMs += overlap
                        // The 1 ms minimum keeps the division below from dividing by zero.
                        var duration = endTimeMs - workout.startTimeMs
                        if (duration < 1L) {
                            duration = 1L
                        }
                        // Example: a 300 kcal workout from 10:30 to 11:00 overlaps hour 10 for its
                        // whole 30 minutes and adds all 300 kcal there; one from 10:30 to 11:30
                        // adds 150 to hour 10 and 150 to hour 11.
                        hourWorkoutKcal = overlap.toDouble() / duration * kcal + hourWorkoutKcal
                    }
                }
                // Overlapping workouts can cover more than an hour in total, so coverage is capped
                // at 1 and the remaining share never goes negative. Example: 30 minutes covered
                // with 40 kcal recorded leaves 20 kcal.
                val covered = (coveredMs / 3.6E06).coerceIn(0.0, 1.0)
                // A missing entry (array shorter than 24) or a negative value counts as 0.
                val active = hourlyActiveKcal.getOrNull(hour)
                val hourActive = if (active != null) (if (active < 0.0f) 0.0f else active).toDouble() else 0.0
                val restOfHour = (1.0 - covered) * hourActive
                restActiveTotal += restOfHour
                workoutTotal += hourWorkoutKcal
                hourly[hour] = (restOfHour + hourWorkoutKcal).toFloat()
            }
            // Rounding is applied to the totals, not per hour, so the hourly array need not sum
            // exactly to the rounded figures.
            val restActiveRounded = restActiveTotal.roundToInt()
            val workoutRounded = workoutTotal.roundToInt()
            val activeTotal = restActiveRounded + workoutRounded
            return DailyEnergyEstimate(
                bmrKcal + activeTotal, bmrKcal, restActiveRounded, workoutRounded, activeTotal,
                kcalPerDay.roundToInt(), bmr.method, hourly
            )
        }

        /** Net (above resting) calories of a workout, from heart rate where it is usable, otherwise from METs. */
        @JvmStatic
        fun estimateWorkoutNetKcal(
            category: WorkoutCategory,
            durationMinutes: Int,
            avgHeartRate: Int?,
            profile: CalorieUserProfile,
        ): Int {
            // Durations under one minute count as one minute.
            val minutes = (if (durationMinutes < 1) 1 else durationMinutes).toDouble()
            val hours = minutes / 60.0
            val weightKg = profile.weightKg.coerceIn(30.0, 250.0)
            val bmrPerMinute = estimateBmr(profile).kcalPerDay / 1440.0
            val restingHr = profile.restingHrBpm.coerceIn(38, 100)
            // Maximum heart rate is estimated as 208 − 0.7 × age, held within 130–210: age 30
            // gives 187. Heart rates outside 55–220 bpm are treated as absent.
            val maxHr = (208.0 - profile.ageYears.coerceIn(12, 100) * 0.7).coerceIn(130.0, 210.0)
            val heartRate = avgHeartRate?.takeIf { it in 55..220 }
            // The branch is picked by the category's ordinal, so it depends on WorkoutCategory's
            // declaration order.
            val kcal: Double = when (category.ordinal) {
                // Ordinal 0 maps heart rate to a gross MET of 3.5 to 5.5 by its share of the heart
                // rate reserve, which is at least 40. Example: HR 130, resting 60, max 187 gives
                // 70 / 127 ≈ 0.55, a gross MET of 4.6 and net 3.6, so 70 kg over 30 minutes gives
                // about 126 kcal. Without heart rate a gross MET of 4.0 is used.
                0 -> {
                    val grossMet = if (heartRate != null) {
                        val reserve = maxHr - restingHr
                        ((heartRate - restingHr) / (if (reserve < 40.0) 40.0 else reserve)).coerceIn(0.0, 1.0) * 2.0 + 3.5
                    } else {
                        4.0
                    }
                    val netMet = grossMet - 1.0
                    (if (netMet < 1.5) 1.5 else netMet) * weightKg * hours
                }
                // Ordinals 1 to 4 use keytelGrossKcalPerMin minus the per-minute BMR, at least 1
                // kcal per minute, once heart rate is at least 12 bpm above resting; otherwise the
                // net MET from defaultGrossMet, at least 1.5, times weight and hours.
                1, 2, 3, 4 -> {
                    if (heartRate != null && heartRate >= restingHr + 12) {
                        Math.max(1.0, keytelGrossKcalPerMin(heartRate.toDouble(), profile) - bmrPerMinute) * minutes
                    } else {
                        val netMet = defaultGrossMet(category) - 1.0
                        (if (netMet < 1.5) 1.5 else netMet) * weightKg * hours
                    }
                }
                // Ordinal 5 starts from the MET estimate and, when heart rate is at least 15 bpm
                // above resting, averages it half and half with the heart-rate estimate; its net
                // MET has no 1.5 floor.
                5 -> {
                    var metKcal = (defaultGrossMet(category) - 1.0) * weightKg * hours
                    if (heartRate != null && heartRate >= restingHr + 15) {
                        metKcal = metKcal * 0.5 +
                            Math.max(1.0, keytelGrossKcalPerMin(heartRate.toDouble(), profile) - bmrPerMinute) * minutes * 0.5
                    }
                    metKcal
                }
                else -> throw NoWhenBranchMatchedException()
            }
            // The result is at least 1 kcal, so even a zero-length workout contributes something.
            val rounded = kcal.roundToInt()
            return if (rounded < 1) 1 else rounded
        }

        @JvmStatic
        fun exerciseIssue(
            spec: StepSpec,
            node: WorkoutStepNode,
            exercises: JsonWorkoutExerciseCatalog?,
        ): Int? {
            // A step spec without an exercise label accepts no exercise at all: any exerciseId is
            // an error, while none is fine.
            val supportsExercises = spec.fields.exerciseLabel != null
            if (!supportsExercises) {
                return if (node.exerciseId != null) R.string.workout_error_exercise_not_supported else null
            }
            // When exercises are supported, a step without exercise passes; an id missing from the
            // catalog, or no catalog at all, fails.
            val exerciseId = node.exerciseId ?: return null
            val exercise = exercises?.byId(exerciseId)
                ?: return R.string.workout_error_exercise_not_supported
            // If the spec names an exercise list, the exercise must belong to it; a spec without a
            // list accepts any catalog exercise.
            val list = spec.fields.exerciseList
            if (list != null && !exercise.lists.contains(list)) {
                return R.string.workout_error_exercise_not_supported
            }
            return null
        }

        // Formats a collection as an indented block closed by "},". Example: [a, b] gives "    \n
        // a,\n    b\n    }," because prependIndent's default four-space indent also fills the
        // blank first and last lines; an empty collection gives " }".
        @JvmStatic
        fun formatString(
            values: Collection<*>,
        ): String = if (values.isNotEmpty()) {
            values.joinToString(
                separator = ",\n",
                prefix = "\n",
                postfix = "\n"
            )
                .prependIndent()
                .plus("},")
        } else {
            " }"
        }

        // Builds a camera identifier from the primary camera's id, the secondary camera's id when
        // present, and the identifier held by the primary camera's config; a config that is not a
        // DefaultCameraConfig makes the cast throw ClassCastException.
        @JvmStatic
        fun fromAdapterInfos(
            primary: AdapterCameraInfo,
            secondary: AdapterCameraInfo?,
        ): CameraIdentifier {
            val otherCameraId = if (secondary != null) secondary.mCameraInfoInternal.getCameraId() else null
            val identifier = (primary.mCameraConfig as CameraConfigs.DefaultCameraConfig).mIdentifier
            return create(
                primary.mCameraInfoInternal.getCameraId(),
                otherCameraId,
                identifier,
            )
        }

        // Creates a future that the resolver completes through the completer. The completer is
        // linked to the future before the resolver is called, since the resolver may complete it
        // at once. The completer's tag starts as the resolver's class and is replaced by a
        // non-null tag returned from attachCompleter.
        @JvmStatic
        fun <T> getFuture(resolver: Resolver<T>): SafeFuture<T> {
            val completer: Completer<T> = Completer<T>()
            completer.cancellationFuture = ResolvableFuture<Void>()
            val future: SafeFuture<T> = SafeFuture<T>(completer)
            completer.future = future

            completer.tag = resolver.javaClass
            try {
                val tag = resolver.attachCompleter(completer)
                if (tag != null) {
                    completer.tag = tag
                }
            } catch (e: Exception) {
                // If the resolver throws, we should propagate the exception via the future.
                future.setException(e)
            }
            return future
        }

        // Returns the last value a progression from start toward end actually reaches. Example:
        // start 0, end 10, step 3 gives 10 − ((10 mod 3 − 0 mod 3) mod 3) = 9, matching 0, 3, 6,
        // 9. An empty progression returns end unchanged, and step 0 throws.
        @JvmStatic
        fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
            return when {
                step > 0 -> if(start < end) end - differenceModulo(end, start, step) else end
                // Negative steps mirror this: start 10, end 0, step −3 gives 0 + ((10 mod 3 − 0
                // mod 3) mod 3) = 1, matching 10, 7, 4, 1.
                step < 0 -> if(start > end) end + differenceModulo(start, end, -step) else end
                else -> throw IllegalArgumentException("Step is zero.")
            }
        }

        // Computes (a − b) mod c without overflow: both operands are reduced first, so their
        // difference stays within (−c, c) before the final mod.
        private fun differenceModulo(a: Int, b: Int, c: Int): Int {
            return mod(mod(a, c) - mod(b, c), c)
        }

        // Mathematical modulo for positive b: Kotlin's % keeps the sign of a, so −1 % 3 is −1 and
        // is shifted to 2.
        private fun mod(a: Int, b: Int): Int {
            val mod = a % b
            return if (mod >= 0) mod else mod + b
        }

        // Folds the high 32 bits onto the low 32 bits, the same scheme as Long.hashCode; 2^32 + 1
        // hashes to 0 because its two halves are equal.
        @JvmStatic
        fun hashCode(value: Long): Int {
            return (value xor (value ushr 32)).toInt()
        }

        // Returns a client for a non-null context when the SDK status for the provider package is
        // neither 1 nor 2: HealthConnectClientUpsideDownImpl from API level 34 on, otherwise
        // HealthConnectClientImpl bound to that package. A null context or a status of 1 or 2
        // gives null.
        @JvmStatic
        fun healthConnectInit(context: Context?): HealthConnectClient? {
            if (context != null) {
                val sdkStatus = HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")
                if (sdkStatus != 1 && sdkStatus != 2) {
                    when (HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")) {
                        1 -> throw UnsupportedOperationException("SDK version too low or running in a profile")
                        2 -> throw IllegalStateException("Service not available")
                    }
                    return if (Build.VERSION.SDK_INT >= 34) {
                        HealthConnectClientUpsideDownImpl(context)
                    } else {
                        HealthConnectClientImpl(context, "com.google.android.apps.healthdata")
                    }
                }
            }
            return null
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

        // Throws ValidationException with message when expression is true, the inverse of isTrue.
        @JvmStatic
        fun isFalse(
            message: String,
            expression: Boolean,
        ) {
            if (expression) {
                throw ValidationException(message)
            }
        }

        // Throws ValidationException when expression is false; this overload uses a fixed message,
        // the next one the caller's.
        @JvmStatic
        fun isTrue(expression: Boolean) {
            if (!expression) {
                throw ValidationException("Must be true")
            }
        }

        @JvmStatic
        fun isTrue(
            message: String,
            expression: Boolean,
        ) {
            if (!expression) {
                throw ValidationException(message)
            }
        }

        /**
         * Gross kcal per minute from heart rate, at least 1.0:
         * male:   kcal/min = (-55.0969 + 0.6309·HR + 0.1988·W + 0.2017·A) / 4.184
         * female: kcal/min = (-20.4022 + 0.4472·HR − 0.1263·W + 0.074·A) / 4.184
         */
        @JvmStatic
        fun keytelGrossKcalPerMin(hrBpm: Double, profile: CalorieUserProfile): Double {
            // Weight and age are clamped like in estimateBmr, so all calorie estimates see the
            // same inputs.
            val w = profile.weightKg.coerceIn(30.0, 250.0)
            val age = profile.ageYears.coerceIn(12, 100).toDouble()
            val kjPerMin = if (profile.isMale) {
                -55.0969 + 0.6309 * hrBpm + 0.1988 * w + 0.2017 * age
            } else {
                -20.4022 + 0.4472 * hrBpm - 0.1263 * w + 0.0740 * age
            }
            // Dividing kilojoules by 4.184 gives kilocalories. Example: male, 140 bpm, 80 kg, 30
            // years gives (−55.0969 + 88.326 + 15.904 + 6.051) / 4.184 ≈ 13.19 kcal/min. Low heart
            // rates that would give less are raised to 1.0.
            return (kjPerMin / 4.184).coerceAtLeast(1.0)
        }

        /**
         * Current profile: weight from the stored user settings, then the latest scale snapshot, then the latest
         * sample of the first connected scale (which also gives the body fat). Failures keep what was found so far.
         */
        @JvmStatic
        fun loadUserProfile(context: Context): CalorieUserProfile {
            val user = ActivityUser()
            val userWeightKg = user.activityUserWeightKg
            // Precedence follows assignment order: each later source that yields a weight within
            // 30–250 kg overwrites the earlier one. The stored user weight is used only within
            // 30–250 kg, otherwise 70 kg.
            var weightKg = if (userWeightKg in 30..250) userWeightKg.toDouble() else 70.0
            var bodyFatPercent: Double? = null
            // runCatching swallows any failure, so a weight already taken from the snapshot
            // survives a later database error, and a failure before the snapshot leaves the user
            // weight in place.
            runCatching {
                val snapshot = VitaBridgeHealthStore.parseScale(
                    VitaBridgeHealthStore(context).prefs.getString("vitabridge_scale_weighin_latest", null)
                )
                if (snapshot != null && snapshot.weightKg in 30.0f..250.0f) {
                    weightKg = snapshot.weightKg.toDouble()
                }
                // use closes the read-only database handler when the block ends, also when it
                // throws.
                HexFormatKt.acquireDbReadOnly().use { handler ->
                    val devices = Collections.unmodifiableList(HexFormatKt.app().deviceManagerInstance.deviceList)
                    // Each device's kind is read inside its own runCatching, so a device whose
                    // coordinator throws is skipped rather than aborting the search; only the
                    // first scale in the list is used.
                    val scale = devices.firstOrNull { device ->
                        runCatching { device.mDeviceType.deviceCoordinator.getDeviceKind(device) }.getOrNull() ==
                            DeviceCoordinator.DeviceKind.SCALE
                    }
                    if (scale != null) {
                        val coordinator = scale.mDeviceType.deviceCoordinator
                        // ensureNotClosed runs before each access to the session.
                        handler.ensureNotClosed()
                        val provider = coordinator.getWeightSampleProvider(scale, handler.session)
                        val latest = provider?.getLatestSample() as WeightSample?
                        if (provider != null && latest != null && latest.weightKg in 30.0f..250.0f) {
                            weightKg = latest.weightKg.toDouble()
                            handler.ensureNotClosed()
                            // Body fat only comes from this path; without a scale sample the
                            // profile has no body fat and estimateBmr uses its height, age and sex
                            // formula.
                            bodyFatPercent = effectiveBodyFat(handler.session, provider, latest)
                        }
                    }
                }
            }
            return profile(user, weightKg, bodyFatPercent)
        }

        /**
         * Profile as of the end of [date]: the latest valid weigh-in of any device up to then (with its body fat),
         * otherwise the latest scale snapshot, otherwise the stored user weight or 70 kg.
         */
        @JvmStatic
        fun loadUserProfileForDate(context: Context, date: LocalDate, zone: ZoneId): CalorieUserProfile {
            val user = ActivityUser()
            // Start of the next day minus 1 ms, the last millisecond of date in zone; a weigh-in
            // at exactly midnight belongs to the next day.
            val dayEndMs = date.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
            val handler = HexFormatKt.acquireDbReadOnly()
            val session = handler.session
            // Unlike loadUserProfile, failures here are not caught and reach the caller; the
            // handler is still closed by use.
            val fromScale = handler.use {
                val providers = ArrayList<TimeSampleProvider<*>>()
                // Every device with a weight sample provider takes part, not only scales.
                for (device in Collections.unmodifiableList(HexFormatKt.app().deviceManagerInstance.deviceList)) {
                    val coordinator = device.mDeviceType.deviceCoordinator
                    handler.ensureNotClosed()
                    val provider = coordinator.getWeightSampleProvider(device, session)
                    if (provider != null) {
                        providers.add(provider)
                    }
                }
                // Returning null from the block falls through to the snapshot and then to the
                // stored user weight, neither of which supplies body fat.
                val weighIn = selectWeighIn(dayEndMs, providers) ?: return@use null
                val weightKg = weighIn.second.weightKg.toDouble()
                handler.ensureNotClosed()
                profile(user, weightKg, effectiveBodyFat(session, weighIn.first, weighIn.second))
            }
            if (fromScale != null) {
                return fromScale
            }
            val snapshot = VitaBridgeHealthStore.parseScale(
                VitaBridgeHealthStore(context).prefs.getString("vitabridge_scale_weighin_latest", null)
            )
            // The snapshot is read without regard to date, so it applies to any date that has no
            // weigh-in from a device.
            if (snapshot != null && snapshot.weightKg in 30.0f..250.0f) {
                return profile(user, snapshot.weightKg.toDouble(), null)
            }
            val userWeightKg = user.activityUserWeightKg
            return profile(user, if (userWeightKg in 30..250) userWeightKg.toDouble() else 70.0, null)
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

        // Both null and "" throw; the overload below accepts only non-null strings and throws on
        // length 0 with the caller's message. Whitespace-only strings pass both.
        @JvmStatic
        fun notEmpty(value: String?) {
            if (value == null || value.length == 0) {
                throw ValidationException("String must not be empty")
            }
        }

        @JvmStatic
        fun notEmpty(value: String, message: String) {
            if (value.length == 0) {
                throw ValidationException(message)
            }
        }

        @JvmStatic
        fun notNull(value: Any?) {
            if (null == value) {
                throw ValidationException("Object must not be null")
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

        // Builds a profile from the stored user's height, gender and date of birth plus the given
        // weight and body fat. Age is counted in full years up to today, clamped to 12–100, and is
        // 28 when no date of birth is stored or reading it throws. Any gender value other than 0
        // counts as male.
        @JvmStatic
        fun profile(base: ActivityUser, weightKg: Double, bodyFatPercent: Double?): CalorieUserProfile {
            val age = runCatching {
                val dateOfBirth = base.activityUserDateOfBirth
                if (dateOfBirth != null) {
                    Period.between(dateOfBirth, LocalDate.now()).years.coerceIn(12, 100)
                } else {
                    28
                }
            }.getOrDefault(28)
            return CalorieUserProfile(
                weightKg,
                base.heightCm.toDouble(),
                age,
                base.activityUserGender != 0,
                bodyFatPercent,
            )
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

        /** Reads the emoji metadata table from a font file. */
        @JvmStatic
        @Throws(IOException::class)
        fun read(mappedBuffer: MappedByteBuffer): MetadataList {
            // Working on a duplicate leaves the caller's buffer position and byte order untouched.
            val buffer = mappedBuffer.duplicate()
            buffer.order(ByteOrder.BIG_ENDIAN)
            // Skips the 4-byte leading field; the table count follows.
            buffer.position(buffer.position() + 4)

            val tableCount = buffer.getShort().toInt() and 0xFFFF
            // More than 100 tables are rejected before any directory record is read.
            if (tableCount > 100) throw IOException("Cannot read metadata.")
            // Skips the remaining 6 header bytes, leaving the position at the first 16-byte table
            // record.
            buffer.position(buffer.position() + 6)

            // Offset of the table tagged 'meta', or -1
            var metaOffset = -1L
            for (i in 0 until tableCount) {
                // Each record holds a tag, 4 skipped bytes, the table offset as an unsigned 32-bit
                // value and 4 more skipped bytes.
                val tag = buffer.getInt()
                buffer.position(buffer.position() + 4)
                metaOffset = buffer.getInt().toLong() and 0xFFFFFFFFL
                buffer.position(buffer.position() + 4)
                // On a match the loop stops with metaOffset kept; otherwise it is reset, so a
                // directory without the tag ends with −1.
                if (1835365473 == tag) break
                metaOffset = -1L
            }

            if (metaOffset != -1L) {
                // Moves the position to metaOffset itself, then skips 12 bytes to reach the
                // unsigned entry count.
                buffer.position(buffer.position() + (metaOffset - buffer.position()).toInt())
                buffer.position(buffer.position() + 12)
                val entryCount = buffer.getInt().toLong() and 0xFFFFFFFFL
                for (i in 0L until entryCount) {
                    // Each entry is 12 bytes: a tag, a data offset relative to metaOffset and a
                    // third value that is read and ignored.
                    val tag = buffer.getInt()
                    val dataOffset = buffer.getInt().toLong() and 0xFFFFFFFFL
                    buffer.getInt()
                    // 'Emji' or 'emji' entry
                    if (1164798569 == tag || 1701669481 == tag) {
                        buffer.position((dataOffset + metaOffset).toInt())
                        val metadata = MetadataList()
                        // The metadata list is read little-endian, unlike the big-endian tables
                        // around it.
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        // The int at the data start is an offset to the root table relative to
                        // that start; the vtable begins at the table position minus the signed int
                        // stored there, and its size is the short at its first bytes.
                        val tablePosition = buffer.position() + buffer.getInt(buffer.position())
                        metadata.bb = buffer
                        metadata.bb_pos = tablePosition
                        metadata.vtable_start = tablePosition - buffer.getInt(tablePosition)
                        metadata.vtable_size = buffer.getShort(metadata.vtable_start).toInt()
                        return metadata
                    }
                }
            }
            // Reached when no table carries the tag or its table has no matching entry.
            throw IOException("Cannot read metadata.")
        }

        // Debug screens in a fixed order, each pairing a preference XML with a title string and
        // its screen object; the companion pairing screen is appended last, and only on API level
        // 26 and above.
        @JvmStatic
        fun searchableScreens(): ArrayList<SearchableScreen> {
            val screens = arrayListOf(
                SearchableScreen(
                    R.xml.debug_preferences_notifications, R.string.menuitem_notifications,
                    NotificationsScreen.INSTANCE
                ),
                SearchableScreen(R.xml.debug_preferences_calls, R.string.phone_calls, CallsScreen.INSTANCE),
                SearchableScreen(R.xml.debug_preferences_music, R.string.menuitem_music, MusicScreen.INSTANCE),
                SearchableScreen(R.xml.debug_preferences_weather, R.string.menuitem_weather, WeatherScreen.INSTANCE),
                SearchableScreen(
                    R.xml.debug_preferences_navigation, R.string.pref_header_navigation,
                    NavigationScreen.INSTANCE
                ),
                SearchableScreen(R.xml.debug_preferences_database, R.string.database, DatabaseScreen.INSTANCE),
                SearchableScreen(R.xml.debug_preferences_preferences, R.string.menuitem_settings, PreferencesScreen.INSTANCE),
                SearchableScreen(
                    R.xml.debug_preferences_dashboard, R.string.bottom_nav_dashboard,
                    DashboardScreen.INSTANCE
                ),
                SearchableScreen(R.xml.debug_preferences_widgets, R.string.menuitem_widgets, WidgetsScreen.INSTANCE),
                SearchableScreen(
                    R.xml.debug_preferences_location, R.string.pref_header_location,
                    LocationScreen.INSTANCE
                ),
                SearchableScreen(
                    R.xml.debug_preferences_health_connect, R.string.healthconnect_settings,
                    HealthConnectScreen.INSTANCE
                ),
                SearchableScreen(
                    R.xml.debug_preferences_other_actions, R.string.debug_other_actions,
                    OtherActionsScreen.INSTANCE
                ),
                SearchableScreen(
                    R.xml.debug_preferences_internethelper, R.string.prefs_internet_helper_title,
                    InternetHelperScreen.INSTANCE
                )
            )
            if (Build.VERSION.SDK_INT >= 26) {
                screens.add(
                    SearchableScreen(
                        R.xml.debug_preferences_companion, R.string.companion_pairing_request_title,
                        CompanionScreen.INSTANCE
                    )
                )
            }
            return screens
        }

        @JvmStatic
        fun secondaryTargetIssue(
            spec: StepSpec,
            node: WorkoutStepNode,
        ): Int? {
            // A missing secondary target, or one of type NONE, needs no checks.
            val secondary = node.secondaryTarget?.takeIf { it.type != WorkoutTargetType.NONE }
                ?: return null
            val primaryType = node.target?.type ?: WorkoutTargetType.NONE
            val metric = secondary.type.metric
            // A secondary target measuring the same metric as the primary conflicts; a missing
            // primary counts as NONE, and targets without a metric never conflict.
            if (metric != null && metric == primaryType.metric) {
                return R.string.workout_error_secondary_target_conflict
            }
            // Otherwise the secondary target is checked against the step's secondary options, with
            // its own not-supported message when its type is not offered.
            return targetIssue(
                options = spec.secondaryTargets,
                target = secondary,
                fallback = R.string.workout_error_secondary_target_not_supported,
            )
        }

        /**
         * The newest valid weigh-in (30–250 kg) up to [dayEndMs] over all [providers]; if there is none,
         * the earliest valid first sample.
         */
        @JvmStatic
        internal fun selectWeighIn(
            dayEndMs: Long,
            providers: ArrayList<TimeSampleProvider<*>>,
        ): Pair<TimeSampleProvider<*>, WeightSample>? {
            // Samples outside 30–250 kg are dropped before comparing, so an implausible newer
            // reading never hides a valid older one from another provider.
            val onTime = ArrayList<Pair<TimeSampleProvider<*>, WeightSample>>()
            for (provider in providers) {
                val sample = (provider.getLatestSample(dayEndMs) as WeightSample?)
                    ?.takeIf { it.weightKg in 30.0f..250.0f }
                if (sample != null) {
                    onTime.add(Pair(provider, sample))
                }
            }
            // On equal timestamps maxByOrNull keeps the pair that came first in the list.
            val newest = onTime.maxByOrNull { it.second.timestamp }
            if (newest != null) return newest
            // Fallback when no provider has a valid sample up to dayEndMs: each provider's first
            // sample is considered, which may lie after dayEndMs.
            val firstSamples = ArrayList<Pair<TimeSampleProvider<*>, WeightSample>>()
            for (provider in providers) {
                val sample = (provider.getFirstSample() as WeightSample?)
                    ?.takeIf { it.weightKg in 30.0f..250.0f }
                if (sample != null) {
                    firstSamples.add(Pair(provider, sample))
                }
            }
            return firstSamples.minByOrNull { it.second.timestamp }
        }

        // Key with the _key suffix for a tile; tileId 3 gives "qs_tile_3_key".
        @JvmStatic
        fun settingKey(tileId: Int): String = "qs_tile_" + tileId + "_key"

        // Returns fallback when target's type is not among options, null when the value fits the
        // option's bound, and workout_error_value_out_of_range otherwise; an option without a
        // bound accepts any value.
        @JvmStatic
        fun targetIssue(
            options: List<TargetOption>,
            target: WorkoutTarget,
            fallback: Int,
        ): Int? {
            val option = options.firstOrNull { it.type == target.type } ?: return fallback
            // Single-value bounds check target.low, and a missing value fails. Zone values must
            // lie between 1 and bound.max. Enum bounds compare the stored string with each allowed
            // constant's name, so only an exact name matches.
            val ok = when (val bound = option.value) {
                null -> true
                is Zone -> target.zone?.let { it in 1..bound.max } == true
                is Range -> target.low?.let { it in bound.min..bound.max } == true
                is Time -> target.low?.let { it in bound.min..bound.max } == true
                is Pace -> target.low?.let { it in bound.min..bound.max } == true
                is EnumValues -> target.enumValue != null &&
                        bound.values.any { (it as Enum<*>).name == target.enumValue }
                is PairRange -> {
                    // A pair needs both ends, low not above high, and both ends inside the inner
                    // bound: with an inner Range 100..200, 120–180 passes while 180–120 and
                    // 120–250 fail. An inner bound without min and max accepts any pair with low ≤
                    // high.
                    val low = target.low
                    val high = target.high
                    low != null && high != null && low <= high &&
                            boundInRange(bound.inner, low) && boundInRange(bound.inner, high)
                }
            }
            return R.string.workout_error_value_out_of_range.takeIf { !ok }
        }

        @JvmStatic
        fun <A, B> to(first: A, second: B): Pair<A, B> = Pair(first, second)

        // Formats an ARGB color as a CSS rgba() string; Locale.US keeps the decimal point whatever
        // the device locale. Example: 0x80FF0000 gives "rgba(255,0,0,0.502)", since 128 / 255 ≈
        // 0.502.
        @JvmStatic
        fun toCssRgba(color: Int): String = String.format(
            Locale.US, "rgba(%d,%d,%d,%.3f)",
            Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255.0,
        )

        // Builds a read request holding one data type and id pair. copyOnWrite is called before
        // each change because a protobuf-lite builder may share its instance with a message
        // already built; the call gives the builder a private copy first.
        @JvmStatic
        fun toReadDataRequestProto(
            id: String,
            dataType: ClassReference,
        ): RequestProto.ReadDataRequest {
            val requestBuilder = RequestProto.ReadDataRequest.newBuilder()
            val pairBuilder = RequestProto.DataTypeIdPair.newBuilder()
            val type = Concierge.toDataType(dataType)
            pairBuilder.copyOnWrite()
            (pairBuilder.instance as RequestProto.DataTypeIdPair).`setDataType$1$1`(type)
            pairBuilder.copyOnWrite()
            (pairBuilder.instance as RequestProto.DataTypeIdPair).`setId$1`(id)
            val pair = pairBuilder.build() as RequestProto.DataTypeIdPair
            requestBuilder.copyOnWrite()
            (requestBuilder.instance as RequestProto.ReadDataRequest).setDataTypeIdPair(pair)
            return requestBuilder.build() as RequestProto.ReadDataRequest
        }

        @JvmStatic
        fun validate(
            template: WorkoutTemplate,
            spec: WorkoutTemplateSpec,
        ): ArrayList<WorkoutValidationIssue> {
            // Collects all problems instead of stopping at the first, except for an unsupported
            // sport, which is returned alone because there is no sport spec to check the steps
            // against.
            val issues = ArrayList<WorkoutValidationIssue>()
            val sport = spec.sports[template.activityKind] ?: run {
                issues += WorkoutValidationIssue(R.string.workout_error_sport_not_supported, null)
                return issues
            }
            when {
                // The name checks exclude each other: a blank name is reported only as required.
                template.name.isBlank() -> issues += WorkoutValidationIssue(R.string.workout_error_name_required, null)
                template.name.length > spec.nameMaxLength -> issues += WorkoutValidationIssue(
                    R.string.workout_error_name_too_long, null,
                )
            }
            // A null note is allowed; only a note longer than noteMaxLength is reported.
            val note = template.note
            if (note != null && note.length > spec.noteMaxLength) {
                issues += WorkoutValidationIssue(R.string.workout_error_note_too_long, null)
            }
            // The step count sums stepCount over the top-level nodes; a total of zero adds one
            // issue on top of whatever the node checks find.
            val leaves = template.steps.sumOf { it.stepCount() }
            when {
                leaves == 0 -> issues += WorkoutValidationIssue(R.string.workout_error_no_steps, null)
                leaves > Int.MAX_VALUE -> issues += WorkoutValidationIssue(
                    R.string.workout_error_too_many_steps, null,
                )
            }

            // Every top-level node is checked against the sport picked by the template's activity
            // kind, and each issue carries the offending node's localId.
            for (node in template.steps) {
                validateNode(node, spec, sport, issues)
            }
            return issues
        }

        @JvmStatic
        fun validateNode(
            node: WorkoutStepNode,
            spec: WorkoutTemplateSpec,
            sport: SportSpec,
            out: ArrayList<WorkoutValidationIssue>,
        ) {
            // The branch is picked by the node type's ordinal, so it follows WorkoutNodeType's
            // declaration order; every issue for the node and its subtree is appended to out.
            when (node.type.ordinal) {
                // single step
                0 -> {
                    val stepType = node.stepType
                    // A missing or unsupported step type ends this step's checks, since the others
                    // need its step spec.
                    if (stepType == null || stepType !in sport.stepTypes) {
                        out += WorkoutValidationIssue(R.string.workout_error_step_type_not_supported, node.localId)
                        return
                    }
                    val stepSpec = sport.stepSpec(stepType)
                    // The remaining checks are independent, so one step can collect up to four
                    // issues: duration, target, secondary target and exercise.
                    durationIssue(stepSpec, node.duration)?.let { res ->
                        out += WorkoutValidationIssue(res, node.localId)
                    }
                    targetIssue(
                        options = stepSpec.primaryTargets,
                        target = node.target ?: WorkoutTarget.NONE,
                        fallback = R.string.workout_error_target_not_supported,
                    )?.let { res ->
                        out += WorkoutValidationIssue(res, node.localId)
                    }
                    secondaryTargetIssue(spec = stepSpec, node = node)?.let { res ->
                        out += WorkoutValidationIssue(res, node.localId)
                    }
                    exerciseIssue(
                        spec = stepSpec,
                        node = node,
                        exercises = spec.exerciseCatalog,
                    )?.let { res ->
                        out += WorkoutValidationIssue(res, node.localId)
                    }
                }

                // repeat group
                1 -> {
                    // Repeat count limits are inclusive and a missing count is out of range; a
                    // sport without repeat support still has the group's children checked.
                    val repeat = sport.repeat
                    if (repeat == null) {
                        out += WorkoutValidationIssue(R.string.workout_error_repeat_not_supported, node.localId)
                    } else {
                        val count = node.repeatCount
                        if (count == null || count < repeat.min || count > repeat.max) {
                            out += WorkoutValidationIssue(R.string.workout_error_repeat_count_out_of_range, node.localId)
                        }
                    }
                    if (node.children.isEmpty()) {
                        out += WorkoutValidationIssue(R.string.workout_error_empty_group, node.localId)
                    }
                    for (child in node.children) {
                        // A child that is not a plain step is flagged as nested but is still
                        // validated, so its own issues are reported as well.
                        if (child.type != WorkoutNodeType.STEP) {
                            out += WorkoutValidationIssue(R.string.workout_error_nested_repeat_not_supported, child.localId)
                        }
                        validateNode(child, spec, sport, out)
                    }
                }

                // leg of a multi-sport workout
                2 -> {
                    // The leg is flagged when the sport has no legs, the leg has no activity kind,
                    // or its kind is not among the allowed sports.
                    val legSpec = sport.legs
                    val legKind = node.legActivityKind
                    if (legSpec == null || legKind == null || legKind !in legSpec.sports) {
                        out += WorkoutValidationIssue(R.string.workout_error_leg_not_supported, node.localId)
                    }
                    if (node.children.isEmpty()) {
                        out += WorkoutValidationIssue(R.string.workout_error_empty_group, node.localId)
                    }
                    // Children are checked against the leg's own sport; when the leg kind is
                    // missing or has no spec, the parent sport is used instead.
                    val legSport = legKind?.let(spec.sports::get) ?: sport
                    for (child in node.children) {
                        validateNode(child, spec, legSport, out)
                    }
                }

                else -> throw NoWhenBranchMatchedException()
            }
        }

        // Writes 1 followed by the value, or only 0 for null; a reader must read the marker first
        // and unparcel a value only when it is 1. Flags passed to writeToParcel are always 0.
        @JvmStatic
        fun writeTypedObject(parcel: Parcel, value: Parcelable?) {
            if (value != null) {
                parcel.writeInt(1)
                value.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }

        /**
         * Creates a new [AtomicInt] with the given [value].
         */
        @JvmStatic
        fun atomic(value: Int): AtomicInt {
            return AtomicInt().also { it.value = value }
        }

        /**
         * Creates a new [AtomicBoolean] with the given [value].
         */
        @JvmStatic
        fun atomic(value: Boolean): AtomicBoolean {
            // The boolean is kept as 1 or 0 in the underlying int field.
            return AtomicBoolean().also { it._value = if (value) 1 else 0 }
        }

        // The id list holds cameraId first and otherCameraId second when present, so a single
        // camera gives a one-element list.
        @JvmStatic
        fun create(
            cameraId: String,
            otherCameraId: String?,
            identifier: AutoValue_Identifier?,
        ): CameraIdentifier {
            val cameraIds = arrayListOf(cameraId)
            if (otherCameraId != null) {
                cameraIds.add(otherCameraId)
            }
            return CameraIdentifier(cameraIds, identifier)
        }
    }
}
