/*
 * Wraps the item_vendor_import_device layout, a LinearLayout that holds one RadioButton. This file
 * has a single inflate and no bind, so the radio button is looked up inside inflate.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nodomain.freeyourgadget.vitabridge.R;

/** The views of item_vendor_import_device (one device of a scanned export, chosen like a radio button). */
public final class ItemVendorImportDeviceBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The radio button found under the inflated root. This binding does no null check on it.
   */
  @NonNull
  public final RadioButton vendorImportDeviceButton;

  private ItemVendorImportDeviceBinding(@NonNull LinearLayout rootView, @NonNull RadioButton vendorImportDeviceButton) {
    this.rootView = rootView;
    this.vendorImportDeviceButton = vendorImportDeviceButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVendorImportDeviceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. addView runs afterwards, and only when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_vendor_import_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // findViewById searches the root and its descendants. A layout without that id leaves
    // vendorImportDeviceButton null, and a root that is not a LinearLayout throws
    // ClassCastException.
    return new ItemVendorImportDeviceBinding((LinearLayout) root, (RadioButton) root.findViewById(R.id.vendor_import_device_button));
  }
}
