/*
 * Library code that the app's shrinker merged into Regex$$ExternalSyntheticLambda1 (now
 * TwoValueTask in the app's root package): classId 0 regex matching, 1-6 CameraX,
 * 7-10 WorkManager constraint tracking and scheduling, 11 coil fetchers. The real libraries serve
 * it, so this file stays out of the build (excluded-sources.txt).
 */
package kotlin.text

import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.os.Handler
import android.widget.NumberPicker
import androidx.camera.camera2.adapter.SupportedSurfaceCombination
import androidx.camera.camera2.internal.StreamUseCaseUtil
import androidx.camera.camera2.pipe.CameraPipe
import androidx.camera.camera2.pipe.compat.ActiveCamera
import androidx.camera.camera2.pipe.compat.`Camera2CameraAvailabilityMonitor$availableCameraFlow$1$availabilityCallback$1`
import androidx.camera.camera2.pipe.compat.Camera2CameraStatusMonitor
import androidx.camera.camera2.pipe.compat.`Camera2DeviceCache$createCameraIdListFlow$1$callback$1`
import androidx.camera.camera2.pipe.core.AndroidThreads
import androidx.camera.camera2.pipe.core.`AndroidThreads$$ExternalSyntheticLambda0`
import androidx.camera.camera2.pipe.internal.CameraPipeLifetime
import androidx.camera.core.`Preview$$ExternalSyntheticLambda0`
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.`Transformations$$ExternalSyntheticLambda0`
import androidx.tracing.Trace
import androidx.work.`Data$$ExternalSyntheticLambda0`
import androidx.work.Logger.LogcatLogger
import androidx.work.impl.`Processor$$ExternalSyntheticLambda2`
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.SharedNetworkCallback
import androidx.work.impl.constraints.TAG
import androidx.work.impl.constraints.controllers.BaseConstraintController
import androidx.work.impl.constraints.controllers.`BaseConstraintController$track$1$listener$1`
import coil3.disk.`DiskLruCache$$ExternalSyntheticLambda0`
import coil3.fetch.Fetcher
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.crypto.tink.PrimitiveSet
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.collections.EmptyList
import kotlin.findNext
import kotlin.io.LinesSequence
import kotlin.io.closeFinally
import kotlin.io.listOf
import kotlin.jvm.internal.ClassReference
import kotlin.readBytes
import kotlin.sequences.DistinctIterator
import kotlin.sequences.FilteringSequence
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.`ControlCenterv2$$ExternalSyntheticLambda8`
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.WidgetPickerActivity
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardLayoutDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DatabaseDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DeviceListDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.debug.PreferencesDebugFragment
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.`DeviceSettingRenderer$$ExternalSyntheticLambda0`
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppEditor
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.devices.`DeviceManager$$ExternalSyntheticLambda1`
import nodomain.freeyourgadget.gadgetbridge.devices.cards.`QuickControls$$ExternalSyntheticLambda0`
import nodomain.freeyourgadget.gadgetbridge.externalevents.`NotificationListener$$ExternalSyntheticLambda2`
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.install.`InstallStateMachine$$ExternalSyntheticLambda0`
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.ValueSpec
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiControlChannel
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiWifiSession
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.Stratos4ProSupport
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.chunkedFrames
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.queueFrames
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImageFetcher
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySource
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryStream
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetPlacement
import okio.PriorityQueue

class `Regex$$ExternalSyntheticLambda1`(first: Any?, second: Any?, classId: Byte) : Function0<Any?> {
    @JvmField val `$r8$classId`: Byte = classId
    @JvmField val `f$0`: Any? = first
    @JvmField val `f$1`: Any? = second

    override fun invoke(): Any? {
        when (`$r8$classId`.toInt()) {
            0 -> {
                val regex = `f$0` as Regex
                val charSequence = `f$1` as CharSequence
                // Builds a fresh java.util.regex matcher from the Regex's underlying Pattern over
                // the whole input. The result is what findNext yields when it searches from index
                // 0.
                val matcher = regex.nativePattern.matcher(charSequence)
                return findNext(matcher, 0, charSequence)
            }
            1 -> {
                val supportedSurfaceCombination = `f$0` as SupportedSurfaceCombination
                val combination = `f$1` as List<*>
                // Answers whether stream use cases can be applied to this list of surface
                // configurations, using the camera metadata held by the combination object.
                return StreamUseCaseUtil.areStreamUseCasesAvailableForSurfaceConfigs(supportedSurfaceCombination.cameraMetadata, combination)
            }
            // Hands the captured ActiveCamera to the captured callback, discards that callback's
            // result and returns Unit.
            2 -> {
                (`f$0` as `DiskLruCache$$ExternalSyntheticLambda0`).invoke(`f$1` as ActiveCamera)
                return Unit
            }
            3 -> {
                val cameraManager = `f$0` as CameraManager
                val availabilityCallback = `f$1` as `Camera2CameraAvailabilityMonitor$availableCameraFlow$1$availabilityCallback$1`
                // Unregistering the availability callback stops further camera availability events
                // from reaching it.
                cameraManager.unregisterAvailabilityCallback(availabilityCallback)
                return Unit
            }
            4 -> {
                val camera2CameraStatusMonitor = `f$0` as Camera2CameraStatusMonitor
                val callback = `f$1` as `Camera2DeviceCache$createCameraIdListFlow$1$callback$1`
                // Same work as case 5, except that the CameraManager is reached through the status
                // monitor's manager field rather than being captured directly.
                camera2CameraStatusMonitor.manager.unregisterAvailabilityCallback(callback)
                return Unit
            }
            5 -> {
                val cameraManager = `f$0` as CameraManager
                val callback = `f$1` as `Camera2DeviceCache$createCameraIdListFlow$1$callback$1`
                cameraManager.unregisterAvailabilityCallback(callback)
                return Unit
            }
            6 -> {
                val priorityQueue = `f$0` as PriorityQueue
                val cameraPipeLifetime = `f$1` as CameraPipeLifetime
                val threadConfig = priorityQueue.array as CameraPipe.ThreadConfig
                // A caller-supplied executor wins. A new one is built only when none is
                // configured, so this branch never returns null.
                var defaultCameraExecutor: Executor? = threadConfig.defaultCameraExecutor
                if (defaultCameraExecutor == null) {
                    // No executor configured: create a single camera thread and stop it with the pipe
                    val prefixedFactory = AndroidThreads.withPrefix(AndroidThreads.factory, "CXCP-Camera-E")
                    // A pool size of 1 gives a single thread, so work submitted to this executor
                    // runs serially in submission order. Its threads come from the factory wrapped
                    // with the given name prefix.
                    val executor = Executors.newFixedThreadPool(1, `AndroidThreads$$ExternalSyntheticLambda0`(-3, prefixedFactory))
                    defaultCameraExecutor = executor
                    // Only the executor created here is tied to the CameraPipeLifetime as a THREAD
                    // shutdown action. A configured executor is not registered and stays owned by
                    // whoever supplied it.
                    cameraPipeLifetime.addShutdownAction(
                        CameraPipeLifetime.ShutdownType.THREAD,
                        `Preview$$ExternalSyntheticLambda0`(executor, 7.toByte())
                    )
                }
                return defaultCameraExecutor
            }
            7 -> {
                val request = `f$0` as `Transformations$$ExternalSyntheticLambda0`
                val connectivityManager = `f$1` as ConnectivityManager
                // Holding requestsLock makes the removal, the emptiness check and the unregister a
                // single step. A concurrent registration therefore cannot see the shared callback
                // half torn down.
                synchronized(SharedNetworkCallback.requestsLock) {
                    val requests = SharedNetworkCallback.requests
                    requests.remove(request)
                    // Only the last request unregisters the single shared callback. For example,
                    // with two requests tracked, removing one leaves the callback registered and
                    // its cached state intact.
                    if (requests.isEmpty()) {
                        LogcatLogger.get().debug(TAG, "NetworkRequestConstraintController unregister shared callback")
                        connectivityManager.unregisterNetworkCallback(SharedNetworkCallback)
                        // Clearing the cached network state means a later registration starts
                        // without a stale blocked flag or stale capabilities.
                        SharedNetworkCallback.isBlocked = null
                        SharedNetworkCallback.cachedCapabilities = null
                        SharedNetworkCallback.capabilitiesInitialized = false
                    }
                }
                return Unit
            }
            8 -> {
                val baseConstraintController = `f$0` as BaseConstraintController<Any?>
                val listener = `f$1` as `BaseConstraintController$track$1$listener$1`
                val constraintTracker = baseConstraintController.tracker
                synchronized(constraintTracker.lock) {
                    // remove returns false for a listener that was never added or was already
                    // removed. A repeated call therefore cannot stop tracking that another
                    // listener still needs. Tracking stops only when the last listener leaves.
                    if (constraintTracker.listeners.remove(listener) && constraintTracker.listeners.isEmpty()) {
                        constraintTracker.stopTracking()
                    }
                }
                return Unit
            }
            9 -> {
                val workManagerImpl = `f$0` as WorkManagerImpl
                val uuid = `f$1` as UUID
                val workDatabase = workManagerImpl.mWorkDatabase
                // The database work for this id runs inside a single transaction.
                workDatabase.runInTransaction(`Processor$$ExternalSyntheticLambda2`(workManagerImpl, uuid, 6.toByte()))
                // Rescheduling happens only after runInTransaction returns, so the schedulers read
                // the committed rows. If the transaction throws, scheduling is skipped entirely.
                Schedulers.schedule(workManagerImpl.mConfiguration, workManagerImpl.mWorkDatabase, workManagerImpl.mSchedulers)
                return Unit
            }
            10 -> return (`f$0` as `Data$$ExternalSyntheticLambda0`).invoke(`f$1` as WorkDatabase)
            11 -> {
                val factory = `f$0` as Fetcher.Factory
                val classReference = `f$1` as ClassReference
                // Returns a one-element list that pairs the fetcher factory with the class
                // reference.
                return listOf(Pair(factory, classReference))
            }
        }
        return null
    }
}
