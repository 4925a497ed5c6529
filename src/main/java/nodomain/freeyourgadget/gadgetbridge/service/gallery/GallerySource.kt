/*
 * The gallery of a device's media files as the gallery screen sees it: a source lists pages of
 * files, flags and deletes them and opens a file's bytes in one of its variants. The types the
 * sources and the screen share stand beside it.
 */
package nodomain.freeyourgadget.gadgetbridge.service.gallery

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.EnumSet

/** The media files of one device. */
interface GallerySource {
    /** What the source can do beyond listing and opening. */
    val capabilities: EnumSet<GalleryCapability>

    /** Keeps the device's connection open until [release]. */
    suspend fun acquire()

    fun release()

    /** Lists the files after the cursor [after] (null: from the start); the page's after is the next cursor. */
    suspend fun listPage(filter: GalleryFilter, after: String?): GalleryPage

    suspend fun setFavorite(files: List<MediaFile>, favorite: Boolean)

    suspend fun delete(files: List<MediaFile>)

    /** The bytes of [file] from [offset], [length] of them (-1: to the end). */
    fun open(file: MediaFile, variant: Variant, offset: Long, length: Long): GalleryStream
}

enum class GalleryCapability { FAVORITE, DELETE, FILTER_TYPE, FILTER_FAVORITE, SEEK }

enum class GalleryFilter { ALL, PHOTOS, VIDEOS, FAVORITES }

enum class MediaType { PHOTO, VIDEO }

/** A small image for the grid, a larger one for the viewer, or the file itself. */
enum class Variant { THUMBNAIL, PREVIEW, ORIGINAL }

/** One media file; [time] is when it was taken (epoch milliseconds), [duration] in seconds. */
data class MediaFile(
    val id: String,
    val name: String,
    val type: MediaType,
    val size: Long,
    val time: Long,
    val duration: Int,
    val favorite: Boolean,
)

/** A page of files and the cursor of the next one (null when none follows). */
class GalleryPage(val after: String?, val files: List<MediaFile>)

/** The bytes of an opened file; [length] is -1 when unknown. */
open class GalleryStream(input: InputStream, val length: Long) : FilterInputStream(input)

/** An action applied to only the [applied] files before it failed. */
class GalleryActionException(val applied: List<MediaFile>, message: String, cause: Throwable?) : IOException(message, cause)

/** The image of [file] in [variant], as the image loader asks for it. */
data class GalleryImage(val file: MediaFile, val variant: Variant)
