/*
 * Keeps one media3 SimpleCache of gallery previews per device address, opened lazily in the
 * device's "previews" cache directory and shared through a static map. Every method synchronizes
 * on that map, so opening, clearing, removing and releasing a cache never overlap. A cache opens
 * only when the caller's gallery source is the one registered for the address. Clearing either
 * empties an open cache key by key or, when none is open in the map, deletes the directory.
 * Release closes a cache and drops it from the map.
 */
package nodomain.freeyourgadget.gadgetbridge.service.gallery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GalleryPreviewCaches {

    public static final Logger LOG = (Logger) LoggerFactory.getLogger(GalleryPreviewCaches.class);

    /**
     * Keyed by device address; all reads and writes happen inside synchronized (caches), which
     * also keeps creation and release of one address from interleaving.
     */
    public static final HashMap<String, SimpleCache> caches = new HashMap<>();
    /**
     * Built once, on first use, from the application context, and shared by every cache and by
     * directory deletion.
     */
    public static final Lazy<StandaloneDatabaseProvider> databaseProvider$delegate = LazyKt.lazy(() -> new StandaloneDatabaseProvider(GBApplication.getContext()));

    /**
     * Removes all previews from the preview cache of a device, or deletes its cache directory if the cache is not open.
     *
     * @param device The device whose preview cache should be cleared
     */
    public static void clearCache(@NonNull GBDevice device) {
        final var address = device.getAddress();
        synchronized (caches) {
            final var cache = caches.get(address);
            if (cache != null) {
                // Copies the keys so the loop does not walk the cache's own key set while removing
                // entries from it.
                final var cacheKeys = new HashSet<>(cache.getKeys());
                LOG.debug("Removing {} previews of {} from the preview cache", cacheKeys.size(), address);
                for (final var cacheKey : cacheKeys) {
                    cache.removeResource(cacheKey);
                }
            } else {
                final var cacheDirectory = new File(((AbstractDeviceCoordinator) device.getDeviceCoordinator()).getDeviceCacheDir(device), "previews");
                LOG.debug("Deleting the preview cache of {} in {}", address, cacheDirectory);
                // Reached only when no cache for this address is open in the map, so the files are
                // deleted directly instead of first opening a cache on them.
                SimpleCache.delete(cacheDirectory, databaseProvider$delegate.getValue());
            }
        }
    }

    /**
     * Retrieve the preview cache of a device, creating it first if needed.
     *
     * @param device The device whose preview cache should be retrieved
     * @param source The gallery source the device will be paired with
     * @return The preview cache, or {@code null} if the corresponding gallery source is not registered
     */
    @Nullable
    public static SimpleCache get(@NonNull GBDevice device, @NonNull GallerySource source) {
        synchronized (caches) {
            // A source other than the registered one, including when none is registered, returns
            // null without opening a cache.
            if (GallerySourceRegistry.get(device.getAddress()) != source) {
                LOG.warn("The gallery source of {} is not registered", device.getAddress());
                return null;
            }
            // Opens the cache only on the first call for an address; later calls return the same
            // instance until release removes it.
            return caches.computeIfAbsent(device.getAddress(), (address) -> {
                final var cacheDirectory = new File(((AbstractDeviceCoordinator) device.getDeviceCoordinator()).getDeviceCacheDir(device), "previews");
                LOG.debug("Creating the preview cache for {} in {}", device.getAddress(), cacheDirectory);
                return new SimpleCache(cacheDirectory, new LeastRecentlyUsedCacheEvictor(256L * 1024 * 1024), databaseProvider$delegate.getValue());
            });
        }
    }

    /**
     * Release the preview cache of a device.
     *
     * @param address The address of the device whose preview cache should be released
     */
    public static void release(@NonNull String address) {
        synchronized (caches) {
            // Removing from the map before releasing means a later get opens a fresh cache instead
            // of returning this released one.
            final var cache = caches.remove(address);
            if (cache != null) {
                LOG.debug("Releasing the preview cache of {}", address);
                cache.release();
            }
        }
    }

    /**
     * Remove previews of files from the preview cache of a device.
     * <p>
     * If the gallery source is not registered, then this is a no-op.
     *
     * @param device The device whose preview cache to remove the files from
     * @param source The gallery source the device will be paired with
     * @param files  The list of files whose previews to remove from the preview cache
     */
    public static void remove(@NonNull GBDevice device, @NonNull GallerySource source, @NonNull List<MediaFile> files) {
        synchronized (caches) {
            // Calls get while already holding the lock, which works because Java monitors are
            // reentrant; this may open the cache as a side effect.
            final var cache = get(device, source);
            if (cache != null) {
                LOG.debug("Removing the previews of {} files of {} from the preview cache", files.size(), device.getAddress());
                for (final var file : files) {
                    // For a file with id 7 and size 1024 the key is Variant.PREVIEW's string
                    // followed by ":7:1024", so a preview stored under a different size for the
                    // same id is not removed.
                    cache.removeResource(Variant.PREVIEW + ":" + file.getId() + ":" + file.getSize());
                }
            }
        }
    }

}
