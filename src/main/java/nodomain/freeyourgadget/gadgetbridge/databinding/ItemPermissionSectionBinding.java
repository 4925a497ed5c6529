/*
 * Wraps the item_permission_section layout, whose root is a TextView that serves as both the root
 * and the title. inflate creates the view, adds it to a parent only when asked, and hands it to
 * bind, which builds the object.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nodomain.freeyourgadget.vitabridge.R;

/** The views of item_permission_section (a section title of the device permissions list). */
public final class ItemPermissionSectionBinding {
  /**
   * The TextView that inflate or bind received. getRoot returns it.
   */
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView permissionSectionTitle;

  /**
   * This constructor is private, so instances come only from bind.
   */
  private ItemPermissionSectionBinding(@NonNull TextView rootView, @NonNull TextView permissionSectionTitle) {
    this.rootView = rootView;
    this.permissionSectionTitle = permissionSectionTitle;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPermissionSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPermissionSectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false, so it only supplies layout parameters. Attaching happens on
    // the next line, and only when attachToParent is true; that case needs a non-null parent.
    View root = inflater.inflate(R.layout.item_permission_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPermissionSectionBinding bind(@NonNull View rootView) {
    // A TextView has no children, so findViewById returns the root itself when it carries that id
    // and null otherwise. The result is not checked for null here.
    return new ItemPermissionSectionBinding((TextView) rootView,
        (TextView) rootView.findViewById(R.id.permission_section_title));
  }
}
