package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import java.time.LocalDate
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaFile

/** A row of the gallery grid: a day's header with the ids of its files, or one file. */
sealed class GalleryItem {
    data class Header(val date: LocalDate, val ids: List<String>) : GalleryItem()

    data class File(val file: MediaFile) : GalleryItem()
}
