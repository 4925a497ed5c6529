/*
 * Library code that the app's shrinker merged into kotlin/TuplesKt.kt: coil, WorkManager and
 * Room assembly, CameraX identifiers, concurrent futures, emoji2 metadata, atomicfu, jsoup
 * Validate, Guava, protobuf requests and stdlib helpers. The real libraries serve it, so this file
 * stays out of the build (excluded-sources.txt); the app's part moved to VitaBridgeCalories,
 * VitaBridgeHealthReader, WorkoutTemplateValidator, DebugActivityV2SearchableScreens,
 * FieldDefinitionFactory and TuplesKt.unused.kt.
 */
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

        /**
         * Creates a new [AtomicRef] with the given [value].
         */
        @JvmStatic
        fun <T> atomic(value: T): AtomicRef<T> {
            // The value is assigned right after construction, so the returned reference already
            // holds value when the caller receives it.
            return AtomicRef<T>().also { it.value = value }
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
                database.connectionManager = RoomConnectionManager(databaseConfiguration, OpenHelperFactoryLambda(database))
            } else {
                database.connectionManager = RoomConnectionManager(databaseConfiguration, openDelegate)
            }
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
            val usedConverters = BooleanArray(databaseConfiguration.typeConverters.size)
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

        @JvmStatic
        fun <A, B> to(first: A, second: B): Pair<A, B> = Pair(first, second)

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
