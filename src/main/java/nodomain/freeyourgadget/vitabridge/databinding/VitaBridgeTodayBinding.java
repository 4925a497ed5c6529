/*
 * Keeps references to the views of the Today tab (layout vita_bridge_today): the date header with
 * its actions, the week strip, the layout hint, the two progress indicators and the card column.
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * Like the settings binding, it does not implement ViewBinding, and it exposes root both as a
 * public field and through getRoot.
 */
public final class VitaBridgeTodayBinding {
  @NonNull
  public final NestedScrollView root;
  @NonNull
  public final TextView todayDateTitle;
  @NonNull
  public final TextView todayBridge;
  @NonNull
  public final TextView todayShare;
  @NonNull
  public final TextView todayManage;
  @NonNull
  public final TextView todayWeekPrev;
  @NonNull
  public final LinearLayout todayWeekDays;
  @NonNull
  public final TextView todayWeekNext;
  @NonNull
  public final TextView todayBackToToday;
  @NonNull
  public final TextView todayPresetHint;
  @NonNull
  public final ProgressBar progressIndicator;
  @NonNull
  public final ProgressBar loadingIndicator;
  @NonNull
  public final LinearLayout cardsContainer;

  /**
   * All twelve views are found once by findViewById over the whole tree under root. The two
   * ProgressBar fields come from distinct ids, progress_indicator and loading_indicator.
   */
  private VitaBridgeTodayBinding(@NonNull NestedScrollView root) {
    this.root = root;
    todayDateTitle = root.findViewById(R.id.today_date_title);
    todayBridge = root.findViewById(R.id.today_bridge);
    todayShare = root.findViewById(R.id.today_share);
    todayManage = root.findViewById(R.id.today_manage);
    todayWeekPrev = root.findViewById(R.id.today_week_prev);
    todayWeekDays = root.findViewById(R.id.today_week_days);
    todayWeekNext = root.findViewById(R.id.today_week_next);
    todayBackToToday = root.findViewById(R.id.today_back_to_today);
    todayPresetHint = root.findViewById(R.id.today_preset_hint);
    progressIndicator = root.findViewById(R.id.progress_indicator);
    loadingIndicator = root.findViewById(R.id.loading_indicator);
    cardsContainer = root.findViewById(R.id.cards_container);
  }

  @NonNull
  public NestedScrollView getRoot() {
    // Returns the same object as the public root field.
    return root;
  }

  @NonNull
  public static VitaBridgeTodayBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching keeps the returned view the layout's own
    // root, which is then cast to NestedScrollView. With attach, the inflater would return the
    // parent instead.
    View root = inflater.inflate(R.layout.vita_bridge_today, parent, false);
    // parent is used to add the root only when attachToParent is true, and in that case it must be
    // non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return new VitaBridgeTodayBinding((NestedScrollView) root);
  }
}
