/*
 * Holds the root LinearLayout of activity_device_permissions with its list and two buttons as
 * fields, so the screen reaches them without its own lookups. inflate builds the view tree and
 * passes it to bind. bind can also wrap a tree inflated elsewhere. Each view is found by id under
 * the root and cast to its field's type.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import nodomain.freeyourgadget.vitabridge.R;

/** The views of activity_device_permissions (the device permissions screen: the list and its two buttons). */
public final class ActivityDevicePermissionsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView devicePermissionsList;

  @NonNull
  public final Button devicePermissionsGrantRecommended;

  @NonNull
  public final Button devicePermissionsDone;

  /**
   * Private, so instances come only from bind.
   */
  private ActivityDevicePermissionsBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView devicePermissionsList, @NonNull Button devicePermissionsGrantRecommended, @NonNull Button devicePermissionsDone) {
    this.rootView = rootView;
    this.devicePermissionsList = devicePermissionsList;
    this.devicePermissionsGrantRecommended = devicePermissionsGrantRecommended;
    this.devicePermissionsDone = devicePermissionsDone;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevicePermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevicePermissionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but unattached lets the parent supply layout parameters. The view
    // is added afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_device_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevicePermissionsBinding bind(@NonNull View rootView) {
    // The root must itself be the layout's LinearLayout, or the cast throws ClassCastException.
    return new ActivityDevicePermissionsBinding((LinearLayout) rootView,
        (RecyclerView) rootView.findViewById(R.id.device_permissions_list),
        (Button) rootView.findViewById(R.id.device_permissions_grant_recommended),
        (Button) rootView.findViewById(R.id.device_permissions_done));
  }
}
