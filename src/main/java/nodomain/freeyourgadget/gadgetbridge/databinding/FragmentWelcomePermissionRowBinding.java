/*
 * Holds one permission row's root LinearLayout and its four child views from
 * fragment_welcome_permission_row as fields, so the code filling a row sets them directly. inflate
 * builds the row and hands it to bind, which can also wrap a row inflated elsewhere. Each view is
 * looked up by id under the root and cast to the type of its field.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nodomain.freeyourgadget.vitabridge.R;

/** The views of fragment_welcome_permission_row (a permission row: title, rationale, granted mark and request button). */
public final class FragmentWelcomePermissionRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView permissionTitle;

  @NonNull
  public final TextView permissionSummary;

  @NonNull
  public final ImageView permissionCheck;

  @NonNull
  public final Button permissionRequest;

  /**
   * Private, so a binding exists only through bind.
   */
  private FragmentWelcomePermissionRowBinding(@NonNull LinearLayout rootView, @NonNull TextView permissionTitle, @NonNull TextView permissionSummary, @NonNull ImageView permissionCheck, @NonNull Button permissionRequest) {
    this.rootView = rootView;
    this.permissionTitle = permissionTitle;
    this.permissionSummary = permissionSummary;
    this.permissionCheck = permissionCheck;
    this.permissionRequest = permissionRequest;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelcomePermissionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelcomePermissionRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached lets a given parent supply layout parameters. The row is added
    // afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_welcome_permission_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWelcomePermissionRowBinding bind(@NonNull View rootView) {
    // The root itself must be the row's LinearLayout, or the cast throws ClassCastException.
    return new FragmentWelcomePermissionRowBinding((LinearLayout) rootView,
        (TextView) rootView.findViewById(R.id.permission_title),
        (TextView) rootView.findViewById(R.id.permission_summary),
        (ImageView) rootView.findViewById(R.id.permission_check),
        (Button) rootView.findViewById(R.id.permission_request));
  }
}
