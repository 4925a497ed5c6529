/*
 * Keeps references to the views of the Settings tab (layout fragment_vb_settings): the content
 * column, the brand card, the search pill, the profile card with its avatar and summary, and the
 * column the settings sections are built into.
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * Does not implement ViewBinding, so it cannot be passed where a ViewBinding is expected. getRoot
 * is an ordinary method, and the root is also exposed as the public field root.
 */
public final class FragmentVbSettingsBinding {
  @NonNull
  public final NestedScrollView root;
  @NonNull
  public final LinearLayout vbSettingsContent;
  @NonNull
  public final MaterialCardView vbSettingsBrandIconCard;
  @NonNull
  public final MaterialCardView vbSettingsSearchPill;
  @NonNull
  public final MaterialCardView vbSettingsProfileCard;
  @NonNull
  public final ImageView vbSettingsProfileAvatarImg;
  @NonNull
  public final ImageView vbSettingsProfileAvatarDefault;
  @NonNull
  public final TextView vbSettingsProfileSub;
  @NonNull
  public final LinearLayout vbSettingsSections;

  /**
   * Each field is found by findViewById over the whole tree under root, once, at construction.
   * There is no bind method, so this constructor, reached through inflate, is where the lookups
   * happen.
   */
  private FragmentVbSettingsBinding(@NonNull NestedScrollView root) {
    this.root = root;
    vbSettingsContent = root.findViewById(R.id.vb_settings_content);
    vbSettingsBrandIconCard = root.findViewById(R.id.vb_settings_brand_icon_card);
    vbSettingsSearchPill = root.findViewById(R.id.vb_settings_search_pill);
    vbSettingsProfileCard = root.findViewById(R.id.vb_settings_profile_card);
    vbSettingsProfileAvatarImg = root.findViewById(R.id.vb_settings_profile_avatar_img);
    vbSettingsProfileAvatarDefault = root.findViewById(R.id.vb_settings_profile_avatar_default);
    vbSettingsProfileSub = root.findViewById(R.id.vb_settings_profile_sub);
    vbSettingsSections = root.findViewById(R.id.vb_settings_sections);
  }

  @NonNull
  public NestedScrollView getRoot() {
    return root;
  }

  @NonNull
  public static FragmentVbSettingsBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout_ attributes are resolved against it.
    // Attaching waits for the next line, which needs a non-null parent when attachToParent is
    // true, and the returned root is cast to NestedScrollView.
    View root = inflater.inflate(R.layout.fragment_vb_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentVbSettingsBinding((NestedScrollView) root);
  }
}
