/*
 * Keeps references to the views of a workouts screen. These include a weekly stats block with a
 * next-week control, count, distance, duration and kcal values, a week label and a row container.
 * The screen also has a filter pill with text and chevron, an empty-state block with title and
 * action area, the list container with its title, a progress bar and a scroll view. A caller
 * builds the views, passes them to the constructor, and then reads the public final fields. The
 * binding itself holds no other state and performs no logic.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutWeekCard;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Immutable holder: each field is public, final and set once in the constructor.
 */
public final class FragmentVbWorkoutsBinding {
  @NonNull
  public final NestedScrollView rootView;

  /**
   * Row container whose children have no fields here. Anything placed in the row must be added or
   * found through this LinearLayout.
   */
  @NonNull
  public final LinearLayout vbWkBarsRow;

  @NonNull
  public final FrameLayout vbWkBtnNextWeek;

  @NonNull
  public final TextView vbWkStatCount;

  @NonNull
  public final LinearLayout vbWkStatCountCell;

  @NonNull
  public final TextView vbWkStatDist;

  @NonNull
  public final LinearLayout vbWkStatDistCell;

  /**
   * The distance label is separate from the vbWkStatDist value, so the unit text and the number
   * can be changed independently.
   */
  @NonNull
  public final TextView vbWkStatDistLabel;

  @NonNull
  public final TextView vbWkStatDuration;

  @NonNull
  public final TextView vbWkStatKcal;

  @NonNull
  public final TextView vbWkWeekLabel;

  /**
   * Two empty-state references: a text view and the vbWorkoutsEmptyContainer block. Hiding only
   * the text leaves the rest of the block visible.
   */
  @NonNull
  public final TextView vbWorkoutsEmpty;

  /**
   * A FlexboxLayout, which wraps its children onto new lines when they do not fit. A LinearLayout
   * would keep them on one line.
   */
  @NonNull
  public final FlexboxLayout vbWorkoutsEmptyActions;

  @NonNull
  public final LinearLayout vbWorkoutsEmptyContainer;

  @NonNull
  public final TextView vbWorkoutsEmptyTitle;

  @NonNull
  public final ImageView vbWorkoutsFilterChevron;

  @NonNull
  public final LinearLayout vbWorkoutsFilterPill;

  @NonNull
  public final TextView vbWorkoutsFilterText;

  @NonNull
  public final LinearLayout vbWorkoutsListContainer;

  @NonNull
  public final TextView vbWorkoutsListTitle;

  /**
   * A Material linear progress bar, typed concretely so that indicator methods are callable
   * without a cast.
   */
  @NonNull
  public final LinearProgressIndicator vbWorkoutsProgress;

  @NonNull
  public final NestedScrollView vbWorkoutsScroll;

  public FragmentVbWorkoutsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout vbWkBarsRow, @NonNull FrameLayout vbWkBtnNextWeek,
      @NonNull FrameLayout vbWkBtnPrevWeek, @NonNull TextView vbWkStatCount,
      @NonNull LinearLayout vbWkStatCountCell, @NonNull TextView vbWkStatDist,
      @NonNull LinearLayout vbWkStatDistCell, @NonNull TextView vbWkStatDistLabel,
      @NonNull TextView vbWkStatDuration, @NonNull TextView vbWkStatKcal,
      @NonNull VitaBridgeWorkoutWeekCard vbWkStatsCard, @NonNull TextView vbWkWeekLabel,
      @NonNull FrameLayout vbWkWeekLabelFrame,
      @NonNull LinearLayout vbWkWeekNav, @NonNull TextView vbWorkoutsEmpty,
      @NonNull FlexboxLayout vbWorkoutsEmptyActions,
      @NonNull LinearLayout vbWorkoutsEmptyContainer, @NonNull TextView vbWorkoutsEmptyTitle,
      @NonNull ImageView vbWorkoutsFilterChevron,
      @NonNull LinearLayout vbWorkoutsFilterPill, @NonNull TextView vbWorkoutsFilterText,
      @NonNull LinearLayout vbWorkoutsListContainer, @NonNull TextView vbWorkoutsListTitle,
      @NonNull LinearProgressIndicator vbWorkoutsProgress,
      @NonNull NestedScrollView vbWorkoutsScroll, @NonNull FrameLayout vbWorkoutsSearchClose) {
    // Each final field is assigned once. A new field needs both a parameter and an assignment, or
    // the class will not compile.
    this.rootView = rootView;
    this.vbWkBarsRow = vbWkBarsRow;
    this.vbWkBtnNextWeek = vbWkBtnNextWeek;
    this.vbWkStatCount = vbWkStatCount;
    this.vbWkStatCountCell = vbWkStatCountCell;
    this.vbWkStatDist = vbWkStatDist;
    this.vbWkStatDistCell = vbWkStatDistCell;
    this.vbWkStatDistLabel = vbWkStatDistLabel;
    this.vbWkStatDuration = vbWkStatDuration;
    this.vbWkStatKcal = vbWkStatKcal;
    this.vbWkWeekLabel = vbWkWeekLabel;
    this.vbWorkoutsEmpty = vbWorkoutsEmpty;
    this.vbWorkoutsEmptyActions = vbWorkoutsEmptyActions;
    this.vbWorkoutsEmptyContainer = vbWorkoutsEmptyContainer;
    this.vbWorkoutsEmptyTitle = vbWorkoutsEmptyTitle;
    this.vbWorkoutsFilterChevron = vbWorkoutsFilterChevron;
    this.vbWorkoutsFilterPill = vbWorkoutsFilterPill;
    this.vbWorkoutsFilterText = vbWorkoutsFilterText;
    this.vbWorkoutsListContainer = vbWorkoutsListContainer;
    this.vbWorkoutsListTitle = vbWorkoutsListTitle;
    this.vbWorkoutsProgress = vbWorkoutsProgress;
    this.vbWorkoutsScroll = vbWorkoutsScroll;
  }

  @NonNull
  public static FragmentVbWorkoutsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_vb_workouts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Binds the views of fragment_vb_workouts; the root is the scroll view. */
  @NonNull
  public static FragmentVbWorkoutsBinding bind(@NonNull View rootView) {
    return new FragmentVbWorkoutsBinding((NestedScrollView) rootView,
        rootView.findViewById(R.id.vb_wk_bars_row),
        rootView.findViewById(R.id.vb_wk_btn_next_week),
        rootView.findViewById(R.id.vb_wk_btn_prev_week),
        rootView.findViewById(R.id.vb_wk_stat_count),
        rootView.findViewById(R.id.vb_wk_stat_count_cell),
        rootView.findViewById(R.id.vb_wk_stat_dist),
        rootView.findViewById(R.id.vb_wk_stat_dist_cell),
        rootView.findViewById(R.id.vb_wk_stat_dist_label),
        rootView.findViewById(R.id.vb_wk_stat_duration),
        rootView.findViewById(R.id.vb_wk_stat_kcal),
        rootView.findViewById(R.id.vb_wk_stats_card),
        rootView.findViewById(R.id.vb_wk_week_label),
        rootView.findViewById(R.id.vb_wk_week_label_frame),
        rootView.findViewById(R.id.vb_wk_week_nav),
        rootView.findViewById(R.id.vb_workouts_empty),
        rootView.findViewById(R.id.vb_workouts_empty_actions),
        rootView.findViewById(R.id.vb_workouts_empty_container),
        rootView.findViewById(R.id.vb_workouts_empty_title),
        rootView.findViewById(R.id.vb_workouts_filter_chevron),
        rootView.findViewById(R.id.vb_workouts_filter_pill),
        rootView.findViewById(R.id.vb_workouts_filter_text),
        rootView.findViewById(R.id.vb_workouts_list_container),
        rootView.findViewById(R.id.vb_workouts_list_title),
        rootView.findViewById(R.id.vb_workouts_progress),
        rootView.findViewById(R.id.vb_workouts_scroll),
        rootView.findViewById(R.id.vb_workouts_search_close));
  }
}
