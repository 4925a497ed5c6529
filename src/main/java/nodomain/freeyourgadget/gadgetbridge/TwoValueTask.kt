/*
 * Bundles many unrelated zero-argument callbacks into one class: each instance captures two values
 * and a class id byte, and invoke() casts the two values to the types its branch expects and runs
 * that branch. The branches cover batch-updating notification app configs, debug fragment
 * handlers, device I/O and reading gallery images. Instances hold no mutable state of their own.
 * The shared state they touch lives in objects such as NotificationAppRepository, and each is
 * guarded by that object's own lock. Whoever builds an instance must pair the id with values of
 * the matching types, because a mismatch fails with ClassCastException only when invoke runs.
 */
package nodomain.freeyourgadget.gadgetbridge

import android.os.Handler


import com.google.android.material.bottomsheet.BottomSheetDialog

import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.WidgetPickerActivity
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListViewModel
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiControlChannel
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.wifi.DjiWifiSession
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImageFetcher
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GallerySource
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryStream
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget

/**
 * Shared holder for several two-argument lambdas; classId selects which body runs.
 */
class TwoValueTask(first: Any?, second: Any?, classId: Byte) : Function0<Any?> {
    /**
     * Set once in the constructor and never changed. Any value outside 12..28 falls to the else
     * branch, which treats the captured values as a ThemeSettingsDataSource and a preference
     * listener.
     */
    @JvmField val classId: Byte = classId
    /**
     * Both captured values are typed Any? so one class can carry any pair. Each branch casts them,
     * so their runtime types must agree with the class id.
     */
    @JvmField val first: Any? = first
    @JvmField val second: Any? = second

    /**
     * The unchecked casts to generic targets such as List<*>, Map<String, NotificationAppConfig>
     * and Function1<Any?, Any?> cannot be verified at runtime because the captured values are
     * stored as Any?.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Each branch returns its own result, and branches that only cause side effects return
        // Unit. A caller must therefore know which result type to expect for the id it used.
        when (classId.toInt()) {
            12 -> {
                val function1 = first as Function1<Any?, Any?>
                val bottomSheetDialog = second as BottomSheetDialog
                // The callback receives null before the sheet is dismissed, so it runs while the
                // dialog is still showing.
                function1.invoke(null)
                bottomSheetDialog.dismiss()
                return Unit
            }
            13 -> {
                val widgetPickerActivity = first as WidgetPickerActivity
                val widget = second as GBWidget
                // Selects the tapped widget, passing null as the second argument.
                widgetPickerActivity.select(widget, null)
                return Unit
            }
            19 -> {
                val handler = first as Handler
                val renderCallback = second as () -> Unit
                // Posts the render callback to the handler's thread instead of running it inline,
                // so this invoke returns before the rendering happens.
                handler.post { renderCallback() }
                return Unit
            }
            21 -> {
                // Applies the update to every distinct package and stores the changes in one transaction;
                // false when the configs cannot be loaded or written
                val packageSet = first as LinkedHashSet<*>
                val updater = second as (NotificationAppConfig) -> NotificationAppConfig
                // The whole read-modify-write runs under the repository's monitor. Two batch
                // updates therefore cannot interleave and lose each other's changes.
                synchronized(NotificationAppRepository) {
                    // Collects the distinct non-blank packages into a list in iteration order. For
                    // example, packages a, b and c become [a, b, c].
                    val packages: List<*> = packageSet.asSequence()
                        .filter { (it as String).isNotBlank() }
                        .distinct()
                        .toList()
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
                            if (config == null && !newConfig.isConfigured || newConfig == config) {
                                continue
                            }
                            changes.add(Pair(packageName, newConfig))
                            // Configured results are kept in the in-memory map and unconfigured
                            // ones are removed from it. The write loop mirrors this by writing or
                            // deleting the matching row.
                            if (newConfig.isConfigured) {
                                updated[packageName] = newConfig
                                continue
                            }
                            updated.remove(packageName)
                        }
                        // With no changes, the database is never opened and nothing is published,
                        // yet the branch still returns true.
                        if (!changes.isEmpty()) {
                            try {
                                val handler: LockHandler = GBApplication.acquireDB()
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
                                            if (config.isConfigured) {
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
                                    handler.close()
                                    throw e
                                }
                                handler.close()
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
                val viewModel = first as NotificationAppListViewModel
                val packageName = second as String
                // tryEmit does not suspend, so it can be called from this plain callback. Its
                // boolean result is ignored.
                viewModel._rollbackPackage.tryEmit(packageName)
                return Unit
            }
            26 -> {
                val djiControlChannel = first as DjiControlChannel
                val djiWifiSession = second as DjiWifiSession
                try {
                    // A successful handshake leaves the session open and returns at once. A false
                    // result or an interrupt falls through to the close decision below.
                    if (djiControlChannel.handshake()) {
                        DjiWifiSession.LOG.info("Control Channel re-opened")
                        return Unit
                    }
                } catch (e: InterruptedException) {
                    DjiWifiSession.LOG.debug("Handshake interrupted")
                    Thread.currentThread().interrupt()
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
            28 -> {
                val galleryImageFetcher = first as GalleryImageFetcher
                val description = second as String
                val source: GallerySource = galleryImageFetcher.source
                val image: GalleryImage = galleryImageFetcher.image
                // Opens a stream for the image's file and variant from offset 0, with a length
                // argument of -1.
                val stream: GalleryStream = source.open(image.file, image.variant, 0L, -1L)
                val bytes: ByteArray
                try {
                    bytes = stream.readBytes()
                    // checkLength compares the number of bytes read with the stream's reported
                    // length. If it or the read throws, the stream is closed with that error
                    // attached and the error propagates.
                    GalleryImageFetcher.checkLength(bytes.size, stream.length, description)
                } catch (e: Throwable) {
                    stream.close()
                    throw e
                }
                // The stream is also closed on success, before the bytes are returned to the
                // caller.
                stream.close()
                return bytes
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
