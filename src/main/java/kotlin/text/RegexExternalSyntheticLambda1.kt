/*
 * Bundles many unrelated zero-argument callbacks into one class: each instance captures two values
 * and a class id byte, and invoke() casts the two values to the types its branch expects and runs
 * that branch. The branches cover regex matching, unregistering camera availability callbacks,
 * building a camera executor, tearing down WorkManager network and constraint tracking,
 * batch-updating notification app configs, debug fragment handlers, device I/O and reading gallery
 * images. Instances hold no mutable state of their own. The shared state they touch lives in
 * objects such as SharedNetworkCallback and NotificationAppRepository, and each is guarded by that
 * object's own lock. Whoever builds an instance must pair the id with values of the matching
 * types, because a mismatch fails with ClassCastException only when invoke runs.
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

/**
 * Shared holder for several two-argument lambdas; `$r8$classId` selects which body runs.
 */
class `Regex$$ExternalSyntheticLambda1`(first: Any?, second: Any?, classId: Byte) : Function0<Any?> {
    /**
     * Set once in the constructor and never changed. Any value outside 0..28 falls to the else
     * branch, which treats the captured values as a ThemeSettingsDataSource and a preference
     * listener.
     */
    @JvmField val `$r8$classId`: Byte = classId
    /**
     * Both captured values are typed Any? so one class can carry any pair. Each branch casts them,
     * so their runtime types must agree with the class id.
     */
    @JvmField val `f$0`: Any? = first
    @JvmField val `f$1`: Any? = second

    /**
     * The unchecked casts to generic targets such as List<*>, Map<String, NotificationAppConfig>
     * and Function1<Any?, Any?> cannot be verified at runtime because the captured values are
     * stored as Any?.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Each branch returns its own result, and branches that only cause side effects return
        // Unit. A caller must therefore know which result type to expect for the id it used.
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
            12 -> {
                val function1 = `f$0` as Function1<Any?, Any?>
                val bottomSheetDialog = `f$1` as BottomSheetDialog
                // The callback receives null before the sheet is dismissed, so it runs while the
                // dialog is still showing.
                function1.invoke(null)
                bottomSheetDialog.dismiss()
                return Unit
            }
            13 -> {
                val widgetPickerActivity = `f$0` as WidgetPickerActivity
                val widget = `f$1` as GBWidget
                // Selects the tapped widget, passing null as the second argument.
                widgetPickerActivity.select(widget, null)
                return Unit
            }
            // Cases 14 to 18 delegate to static handlers on the debug fragments, passing the
            // fragment and the captured item, and return the handler's result unchanged.
            14 -> return DashboardDebugFragment.handlePage(`f$0` as DashboardDebugFragment, `f$1` as Int?)
            15 -> return DashboardLayoutDebugFragment.handlePlacement(`f$0` as DashboardLayoutDebugFragment, `f$1` as WidgetPlacement)
            16 -> return DatabaseDebugFragment.handleSelection(`f$0` as DatabaseDebugFragment, `f$1` as String)
            17 -> return DeviceListDebugFragment.handleDevice(`f$0` as DeviceListDebugFragment, `f$1` as GBDevice)
            18 -> return PreferencesDebugFragment.handleDevice(`f$0` as PreferencesDebugFragment, `f$1` as GBDevice)
            19 -> {
                val handler = `f$0` as Handler
                val renderCallback = `f$1` as `DeviceSettingRenderer$$ExternalSyntheticLambda0`
                // Posts the render callback to the handler's thread instead of running it inline,
                // so this invoke returns before the rendering happens.
                handler.post(`DeviceManager$$ExternalSyntheticLambda1`(renderCallback, 9.toByte()))
                return Unit
            }
            // Returns whatever NotificationAppRepository.update yields for this package and
            // updater function.
            20 -> return NotificationAppRepository.update(`f$0` as String, `f$1` as Function1<Any?, Any?>)
            21 -> {
                // Applies the update to every distinct package and stores the changes in one transaction;
                // false when the configs cannot be loaded or written
                val packageSet = `f$0` as LinkedHashSet<*>
                val updater = `f$1` as `QuickControls$$ExternalSyntheticLambda0`
                // The whole read-modify-write runs under the repository's monitor. Two batch
                // updates therefore cannot interleave and lose each other's changes.
                synchronized(NotificationAppRepository) {
                    val filtered = FilteringSequence(
                        LinesSequence(packageSet, 3.toByte()),
                        true,
                        `NotificationListener$$ExternalSyntheticLambda2`(13.toByte())
                    )
                    // Nothing in the filtered sequence is evaluated until this iterator is pulled
                    // below. DistinctIterator drops repeats by the key its selector produces.
                    val iterator: Iterator<Any?> = DistinctIterator(filtered.iterator(), `Data$$ExternalSyntheticLambda0`(28.toByte()))
                    val packages: List<*>
                    // Collects the packages into a list: none gives EmptyList, one gives a
                    // single-element list, and more give an ArrayList in iteration order. For
                    // example, packages a, b and c become [a, b, c].
                    if (!iterator.hasNext()) {
                        packages = EmptyList
                    } else {
                        val firstPackage = iterator.next()
                        if (!iterator.hasNext()) {
                            packages = listOf(firstPackage)
                        } else {
                            val allPackages = ArrayList<Any?>()
                            allPackages.add(firstPackage)
                            while (iterator.hasNext()) {
                                allPackages.add(iterator.next())
                            }
                            packages = allPackages
                        }
                    }
                    // An empty batch skips both loading and writing, and the branch still returns
                    // true.
                    if (!packages.isEmpty()) {
                        if (!NotificationAppRepository.ensureLoaded()) {
                            return false
                        }
                        val current = NotificationAppRepository.configsFlow.value as Map<String, NotificationAppConfig>
                        val updated = current.toMutableMap()
                        val changes = ArrayList<Pair<String, NotificationAppConfig>>()
                        for (packageName in packages as List<String>) {
                            val config = current[packageName]
                            // A package with no stored config gets a fresh NotificationAppConfig,
                            // so the updater always receives a non-null value.
                            val newConfig = updater.invoke(config ?: NotificationAppConfig(packageName)) as NotificationAppConfig
                            // Skips updates that change nothing: either an unstored package whose
                            // default config stays unconfigured, or a result equal to the stored
                            // config. For example, an updater that returns the config unchanged
                            // causes no write.
                            if (config == null && !newConfig.isConfigured() || newConfig == config) {
                                continue
                            }
                            changes.add(Pair(packageName, newConfig))
                            // Configured results are kept in the in-memory map and unconfigured
                            // ones are removed from it. The write loop mirrors this by writing or
                            // deleting the matching row.
                            if (newConfig.isConfigured()) {
                                updated[packageName] = newConfig
                                continue
                            }
                            updated.remove(packageName)
                        }
                        // With no changes, the database is never opened and nothing is published,
                        // yet the branch still returns true.
                        if (!changes.isEmpty()) {
                            try {
                                val handler: LockHandler = acquireDB()
                                try {
                                    // All writes and deletes share one transaction. endTransaction
                                    // in the finally block rolls everything back unless
                                    // setTransactionSuccessful was reached.
                                    handler.database.beginTransaction()
                                    try {
                                        handler.ensureNotClosed()
                                        val session = handler.session
                                        for (change in changes) {
                                            val packageName = change.first
                                            val config = change.second
                                            if (config.isConfigured()) {
                                                NotificationAppRepository.write(session, config)
                                                continue
                                            }
                                            // A row is deleted only when one exists for the
                                            // package. An unconfigured package with no row needs
                                            // no work.
                                            val entry = NotificationAppRepository.findRow(session, packageName)
                                            if (entry != null) {
                                                NotificationAppRepository.deleteRow(session, entry)
                                            }
                                        }
                                        handler.database.setTransactionSuccessful()
                                    } finally {
                                        handler.database.endTransaction()
                                    }
                                } catch (e: Throwable) {
                                    Trace.closeFinally(handler, e)
                                    throw e
                                }
                                Trace.closeFinally(handler, null)
                            } catch (e: Exception) {
                                // A failure while acquiring the handler, writing or committing
                                // ends here and returns false without publishing. The published
                                // configs therefore stay as they were loaded.
                                NotificationAppRepository.LOG.error("Failed to batch-update {} notification configs", changes.size, e)
                                return false
                            }
                            // Publishes only when the map really differs, and only after the
                            // commit succeeded, so observers stay in step with the stored rows.
                            if (updated != current) {
                                NotificationAppRepository.publish(updated)
                            }
                        }
                    }
                }
                return true
            }
            22 -> {
                val viewModel = `f$0` as NotificationAppListViewModel
                val packageName = `f$1` as String
                // tryEmit does not suspend, so it can be called from this plain callback. Its
                // boolean result is ignored.
                viewModel._rollbackPackage.tryEmit(packageName)
                return Unit
            }
            23 -> {
                val fragmentActivity = `f$0` as FragmentActivity
                val notificationAppSettingsFragment = `f$1` as NotificationAppSettingsFragment
                // Launches the notification app editor, with the activity and this fragment each
                // wrapped in its own callback.
                NotificationAppEditor.`launch$default`(
                    null,
                    `InstallStateMachine$$ExternalSyntheticLambda0`(fragmentActivity, 14.toByte()),
                    `InstallStateMachine$$ExternalSyntheticLambda0`(notificationAppSettingsFragment, 15.toByte()),
                    1
                )
                return Unit
            }
            // Reads the current value from the PrimitiveSet's annotations supplier and passes it
            // to the captured callback. The callback's result is discarded.
            24 -> {
                (`f$0` as Function1<Any?, Any?>).invoke(((`f$1` as PrimitiveSet).annotations as Function0<*>).invoke())
                return Unit
            }
            25 -> {
                val numberPicker = `f$0` as NumberPicker
                val range = `f$1` as ValueSpec.Range
                // Clamps the picker value into the spec range. For example, with min 1 and max 10,
                // a value of 15 returns 10 and -2 returns 1. coerceIn throws if min is greater
                // than max.
                return numberPicker.value.coerceIn(range.min, range.max)
            }
            26 -> {
                val djiControlChannel = `f$0` as DjiControlChannel
                val djiWifiSession = `f$1` as DjiWifiSession
                try {
                    // A successful handshake leaves the session open and returns at once. A false
                    // result or an interrupt falls through to the close decision below.
                    if (djiControlChannel.handshake()) {
                        DjiWifiSession.LOG.info("Control Channel re-opened")
                        return Unit
                    }
                } catch (e: InterruptedException) {
                    DjiWifiSession.LOG.debug("Handshake interrupted")
                }
                // This is an identity check. If the session already holds a newer channel, this
                // failed channel must not close the session the new one is serving.
                if (djiWifiSession.controlChannel !== djiControlChannel) {
                    DjiWifiSession.LOG.debug("Control Channel replaced, not closing the session")
                } else {
                    DjiWifiSession.LOG.warn("Control Channel not available, closing the session")
                    djiWifiSession.close()
                }
                return Unit
            }
            27 -> {
                // Splits the payload into frames with chunkedFrames and queues them on the device
                // support under the label "send notification".
                queueFrames(`f$0` as Stratos4ProSupport, "send notification", chunkedFrames(-80, -85, `f$1` as ByteArray))
                return Unit
            }
            28 -> {
                val galleryImageFetcher = `f$0` as GalleryImageFetcher
                val description = `f$1` as String
                val source: GallerySource = galleryImageFetcher.source
                val image: GalleryImage = galleryImageFetcher.image
                // Opens a stream for the image's file and variant from offset 0, with a length
                // argument of -1.
                val stream: GalleryStream = source.open(image.file, image.variant, 0L, -1L)
                val bytes: ByteArray
                try {
                    bytes = readBytes(stream)
                    // checkLength compares the number of bytes read with the stream's reported
                    // length. If it or the read throws, the stream is closed with that error
                    // attached and the error propagates.
                    GalleryImageFetcher.checkLength(bytes.size, stream.length, description)
                } catch (e: Throwable) {
                    stream.closeFinally(e)
                    throw e
                }
                // The stream is also closed on success, before the bytes are returned to the
                // caller.
                stream.close()
                return bytes
            }
            else -> {
                val themeSettingsDataSource = `f$0` as ThemeSettingsDataSource
                val listener = `f$1` as `ControlCenterv2$$ExternalSyntheticLambda8`
                // Any unmatched id lands here. The listener is detached from the theme
                // preferences, so it receives no further change callbacks.
                themeSettingsDataSource.preferences.unregisterOnSharedPreferenceChangeListener(listener)
                return Unit
            }
        }
    }
}
