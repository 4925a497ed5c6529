/*
 * Shows one gallery file full screen: its preview (from the device, kept in the preview cache),
 * its name and place in the list, and a download action that queues the file on the device's
 * download queue.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import coil3.request.ImageRequest
import coil3.request.target
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryDownloadQueues
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryImage
import nodomain.freeyourgadget.gadgetbridge.service.gallery.Variant
import nodomain.freeyourgadget.vitabridge.R

class GalleryViewerFragment : Fragment() {
    /**
     * This is the hosting activity's view model, so the viewer sees the same file list as the
     * gallery screen. No factory is given here, so the activity must already hold this view model.
     */
    private val viewModel by activityViewModels<GalleryViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = requireArguments()
        // The file is looked up by the id that start put in the arguments. If the list no longer
        // holds that id, file is null: the name shows empty, no preview is requested and the
        // download button does nothing.
        val file = viewModel.state.value.files.firstOrNull { it.id == args.getString(ARG_FILE) }
        // The fragment is added over the gallery views rather than replacing them, so isClickable
        // stops touches from reaching the views beneath.
        val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK); isClickable = true }
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val actions = LinearLayout(context).apply {
            id = R.id.gallery_viewer_actions
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(0xCC000000.toInt())
            setPadding(32, 16, 32, 16)
        }
        // indexOf gives -1 for a null or missing file, so the position shown is 0. Otherwise the
        // position is 1-based, so the third file shows 3.
        val index = viewModel.state.value.files.indexOf(file) + 1
        actions.addView(TextView(context).apply {
            setTextColor(Color.WHITE)
            // The total is the count passed to start, not the current size of the list, so the two
            // can differ after the list changes.
            text = getString(R.string.gallery_viewer_position, file?.name ?: "", index, args.getInt(ARG_TOTAL))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        actions.addView(Button(context).apply {
            setText(R.string.gallery_download)
            // GalleryDownloadQueues.get can return null, and then the click does nothing.
            setOnClickListener { if (file != null) GalleryDownloadQueues.get(viewModel.device, viewModel.source)?.enqueue(listOf(file)) }
        })
        root.addView(actions, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        if (file != null) {
            // The request data is the file paired with the PREVIEW variant, and the view model's
            // imageLoader loads it into the image view.
            viewModel.imageLoader.enqueue(ImageRequest.Builder(context).data(GalleryImage(file, Variant.PREVIEW)).target(image).build())
        }
        return root
    }

    companion object {
        private const val ARG_ADDRESS = "address"
        private const val ARG_FILE = "file"
        private const val ARG_TOTAL = "total"

        /**
         * The fragment covers the whole activity content (android.R.id.content) and goes on the
         * back stack, so Back removes it and the gallery shows again.
         */
        fun start(fragmentManager: FragmentManager, address: String, file: nodomain.freeyourgadget.gadgetbridge.service.gallery.MediaFile, total: Int) {
            val fragment = GalleryViewerFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_ADDRESS, address)
                putString(ARG_FILE, file.id)
                putInt(ARG_TOTAL, total)
            }
            fragmentManager.beginTransaction().add(android.R.id.content, fragment, "gallery_viewer").addToBackStack("gallery_viewer").commit()
        }
    }
}
