/*
 * The gallery grid: a header row per day and a cell per file with its thumbnail, video length,
 * favorite mark, selection mark and download control. Payloads "selection" and "download" rebind
 * a cell without loading its thumbnail again.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil3.ImageLoader
import coil3.request.ImageRequest
import coil3.request.target
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemGalleryFileBinding
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaFile
import nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaType
import nodomain.freeyourgadget.gadgetbridge.service.gallery.Variant
import nodomain.freeyourgadget.vitabridge.R

/**
 * Item lists are diffed through DIFF. Setting selected or downloadState does not notify anything,
 * so after changing them the caller must notify the affected cells, with a payload to avoid
 * reloading thumbnails.
 */
class GalleryAdapter(
    private val imageLoader: ImageLoader,
    private val thumbnailSize: Int,
    private val onFileClick: (MediaFile) -> Unit,
    private val onFileLongClick: (MediaFile) -> Unit,
    private val onFileDownloadClick: (MediaFile) -> Unit,
    private val onFileDownloadCancelClick: (MediaFile) -> Unit,
) : ListAdapter<GalleryItem, RecyclerView.ViewHolder>(DIFF) {
    /** The file list the items were last built from. */
    var submittedFiles: List<MediaFile>? = null
    /**
     * Ids of selected files, checked on every bind, including payload-only binds.
     */
    var selected: Set<String> = emptySet()
    /**
     * The view model state, used here only for each file's download status and the current
     * download's progress.
     */
    var downloadState = GalleryViewModel.State()

    private class FileHolder(val binding: ItemGalleryFileBinding) : RecyclerView.ViewHolder(binding.rootView)

    override fun getItemViewType(position: Int) = if (getItem(position) is GalleryItem.Header) HEADER else FILE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == HEADER) {
            val text = TextView(parent.context).apply {
                setPadding(24, 32, 24, 12)
                textSize = 15f
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(text) {}
        }
        // The binding is assembled by hand from view ids. The arguments must stay in the order of
        // ItemGalleryFileBinding's constructor parameters.
        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_file, parent, false) as MaterialCardView
        return FileHolder(ItemGalleryFileBinding(
            root, root.findViewById(R.id.gallery_file_check), root.findViewById(R.id.gallery_file_download),
            root.findViewById(R.id.gallery_file_download_progress), root.findViewById(R.id.gallery_file_duration),
            root.findViewById(R.id.gallery_file_favorite), root.findViewById(R.id.gallery_file_selected_overlay),
            root.findViewById(R.id.gallery_file_thumbnail), root.findViewById(R.id.gallery_file_video),
        ))
    }

    /**
     * The two-argument bind passes no payloads, which means a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = onBindViewHolder(holder, position, mutableListOf())

    /**
     * An empty payload list redoes the whole cell. Any payload redoes only the favorite, selection
     * and download marks.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when (val item = getItem(position)) {
            is GalleryItem.Header -> (holder.itemView as TextView).text = item.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
            is GalleryItem.File -> bind((holder as FileHolder).binding, item.file, payloads.isEmpty())
        }
    }

    private fun bind(binding: ItemGalleryFileBinding, file: MediaFile, full: Boolean) {
        if (full) {
            // Clears the old image first so a recycled cell does not show the previous file while
            // the new thumbnail loads.
            val thumbnail = binding.galleryFileThumbnail as ImageView
            thumbnail.setImageDrawable(null)
            imageLoader.enqueue(ImageRequest.Builder(thumbnail.context).data(GalleryImage(file, Variant.THUMBNAIL))
                .size(thumbnailSize).target(thumbnail).build())
            binding.galleryFileVideo.isVisible = file.type == MediaType.VIDEO
            // Splits the duration into minutes and zero-padded remainder. For example, 125 gives
            // "2:05".
            binding.galleryFileDuration.text = String.format("%d:%02d", file.duration / 60, file.duration % 60)
            // Listeners are set only on a full bind. The file they capture is replaced whenever
            // the cell is fully bound to another item.
            binding.rootView.setOnClickListener { onFileClick(file) }
            binding.rootView.setOnLongClickListener { onFileLongClick(file); true }
            binding.galleryFileDownload.setOnClickListener { onFileDownloadClick(file) }
            binding.galleryFileDownloadProgress.setOnClickListener { onFileDownloadCancelClick(file) }
        }
        // Everything from here runs on every bind, so a payload bind keeps these marks current.
        binding.galleryFileFavorite.isVisible = file.favorite
        val isSelected = file.id in selected
        binding.galleryFileCheck.isVisible = isSelected
        binding.galleryFileSelectedOverlay.isVisible = isSelected
        val status = downloadState.downloadStatus(file.id)
        // The download button shows only for NONE. A DOWNLOADED file shows neither the button nor
        // the spinner.
        binding.galleryFileDownload.isVisible = status == GalleryViewModel.DownloadStatus.NONE
        val progress = binding.galleryFileDownloadProgress as CircularProgressIndicator
        // The spinner stands for both queued and running downloads, and a tap on it cancels the
        // file's download.
        progress.isVisible = status == GalleryViewModel.DownloadStatus.QUEUED || status == GalleryViewModel.DownloadStatus.DOWNLOADING
        // The queue reports one progress value, which belongs to the file whose id equals
        // downloads.current. That is why only the DOWNLOADING cell receives it.
        if (status == GalleryViewModel.DownloadStatus.DOWNLOADING) progress.setProgressCompat(downloadState.downloads.progress, false)
    }

    private companion object {
        const val HEADER = 0
        const val FILE = 1
        /**
         * Headers are matched by date and files by id, and a header never matches a file. Contents
         * use data class equality, so a changed ids list or any changed file field rebinds the
         * row.
         */
        val DIFF = object : DiffUtil.ItemCallback<GalleryItem>() {
            override fun areItemsTheSame(a: GalleryItem, b: GalleryItem) =
                a is GalleryItem.Header && b is GalleryItem.Header && a.date == b.date ||
                    a is GalleryItem.File && b is GalleryItem.File && a.file.id == b.file.id

            override fun areContentsTheSame(a: GalleryItem, b: GalleryItem) = a == b
        }
    }
}
