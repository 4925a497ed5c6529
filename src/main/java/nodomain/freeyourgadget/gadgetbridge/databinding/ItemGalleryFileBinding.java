/*
 * Keeps references to the parts of a gallery file item: check mark, download control and its
 * progress, duration text, favourite marker, thumbnail, selection overlay and video marker. Every
 * field except galleryFileDuration is typed as plain View. This lets each of the four constructors
 * pass widgets of different concrete classes for the same field. Callers needing a widget-specific
 * method must cast, and which cast succeeds depends on the constructor that built the instance.
 * Each constructor assigns all nine fields exactly once.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import nodomain.freeyourgadget.gadgetbridge.activities.workouts.ActivityIconView;

/**
 * Immutable holder whose field types are kept general so that several constructor shapes can fill
 * them.
 */
public final class ItemGalleryFileBinding {
  @NonNull
  public final View rootView;

  /**
   * Plain View typed. Casting it to ImageView works for instances from the first two constructors.
   * For the third (a LinearLayout) and fourth (a TextInputLayout) the same cast throws
   * ClassCastException.
   */
  @NonNull
  public final View galleryFileCheck;

  @NonNull
  public final View galleryFileDownload;

  @NonNull
  public final View galleryFileDownloadProgress;

  /**
   * The only field typed as TextView. Every constructor passes a TextView here, so text can be set
   * without a cast.
   */
  @NonNull
  public final TextView galleryFileDuration;

  @NonNull
  public final View galleryFileFavorite;

  @NonNull
  public final View galleryFileThumbnail;

  @NonNull
  public final View galleryFileSelectedOverlay;

  @NonNull
  public final View galleryFileVideo;

  /**
   * Card-rooted shape: the check, download, favourite and thumbnail fields are ImageViews, the
   * progress field is a circular indicator and the video field a LinearLayout. The parameter order
   * differs from the field order (the overlay comes before the thumbnail), so arguments must be
   * matched by name, not by position.
   */
  public ItemGalleryFileBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView galleryFileCheck, @NonNull ImageView galleryFileDownload,
      @NonNull CircularProgressIndicator galleryFileDownloadProgress,
      @NonNull TextView galleryFileDuration, @NonNull ImageView galleryFileFavorite,
      @NonNull View galleryFileSelectedOverlay, @NonNull ImageView galleryFileThumbnail,
      @NonNull LinearLayout galleryFileVideo) {
    this.rootView = rootView;
    this.galleryFileCheck = galleryFileCheck;
    this.galleryFileDownload = galleryFileDownload;
    this.galleryFileDownloadProgress = galleryFileDownloadProgress;
    this.galleryFileDuration = galleryFileDuration;
    this.galleryFileFavorite = galleryFileFavorite;
    this.galleryFileThumbnail = galleryFileThumbnail;
    this.galleryFileSelectedOverlay = galleryFileSelectedOverlay;
    this.galleryFileVideo = galleryFileVideo;
  }

  /**
   * Arguments arrive in a different order, and several types differ from the first constructor.
   * For example, galleryFileFavorite is a ScrollView and the selection overlay is an
   * ActivityIconView. Code that casts these fields must know this shape was used.
   */
  public ItemGalleryFileBinding(@NonNull ScrollView galleryFileFavorite,
      @NonNull TextView galleryFileDuration, @NonNull TextView galleryFileThumbnail,
      @NonNull MaterialCardView rootView, @NonNull ShapeableImageView galleryFileDownloadProgress,
      @NonNull ImageView galleryFileCheck, @NonNull ActivityIconView galleryFileSelectedOverlay,
      @NonNull LinearLayout galleryFileVideo, @NonNull ImageView galleryFileDownload) {
    this.galleryFileFavorite = galleryFileFavorite;
    this.galleryFileDuration = galleryFileDuration;
    this.galleryFileThumbnail = galleryFileThumbnail;
    this.rootView = rootView;
    this.galleryFileDownloadProgress = galleryFileDownloadProgress;
    this.galleryFileCheck = galleryFileCheck;
    this.galleryFileSelectedOverlay = galleryFileSelectedOverlay;
    this.galleryFileVideo = galleryFileVideo;
    this.galleryFileDownload = galleryFileDownload;
  }

  /**
   * Here rootView, galleryFileFavorite and galleryFileDownloadProgress are all SwitchCompat
   * instances, and most of the other fields are LinearLayouts.
   */
  public ItemGalleryFileBinding(@NonNull LinearLayout galleryFileVideo,
      @NonNull SwitchCompat rootView, @NonNull LinearLayout galleryFileCheck,
      @NonNull LinearLayout galleryFileDownload, @NonNull TextView galleryFileDuration,
      @NonNull SwitchCompat galleryFileFavorite, @NonNull LinearLayout galleryFileThumbnail,
      @NonNull SwitchCompat galleryFileDownloadProgress,
      @NonNull LinearLayout galleryFileSelectedOverlay) {
    this.galleryFileVideo = galleryFileVideo;
    this.rootView = rootView;
    this.galleryFileCheck = galleryFileCheck;
    this.galleryFileDownload = galleryFileDownload;
    this.galleryFileDuration = galleryFileDuration;
    this.galleryFileFavorite = galleryFileFavorite;
    this.galleryFileThumbnail = galleryFileThumbnail;
    this.galleryFileDownloadProgress = galleryFileDownloadProgress;
    this.galleryFileSelectedOverlay = galleryFileSelectedOverlay;
  }

  /**
   * Here rootView is a TextInputEditText, galleryFileDownload an AppBarLayout, galleryFileFavorite
   * a floating action button, and galleryFileSelectedOverlay a RecyclerView. Because the fields
   * are typed as View, these assignments compile alongside the other shapes.
   */
  public ItemGalleryFileBinding(@NonNull CoordinatorLayout layout,
      @NonNull TextInputEditText rootView, @NonNull TextInputLayout galleryFileCheck,
      @NonNull AppBarLayout galleryFileDownload, @NonNull FloatingActionButton galleryFileFavorite,
      @NonNull TextView galleryFileDuration,
      @NonNull MaterialAutoCompleteTextView galleryFileThumbnail,
      @NonNull RecyclerView galleryFileSelectedOverlay,
      @NonNull MaterialAutoCompleteTextView galleryFileVideo,
      @NonNull CircularProgressIndicator galleryFileDownloadProgress) {
    this.rootView = rootView;
    this.galleryFileCheck = galleryFileCheck;
    this.galleryFileDownload = galleryFileDownload;
    this.galleryFileFavorite = galleryFileFavorite;
    this.galleryFileDuration = galleryFileDuration;
    this.galleryFileThumbnail = galleryFileThumbnail;
    this.galleryFileSelectedOverlay = galleryFileSelectedOverlay;
    this.galleryFileVideo = galleryFileVideo;
    this.galleryFileDownloadProgress = galleryFileDownloadProgress;
  }
}
