/*
 * Keeps references to the views of a workouts screen. These include a weekly stats block with a
 * next-week control, count, distance, duration and kcal values, a week label and a row container.
 * The screen also has a filter pill with text and chevron, an empty-state block with title and
 * action area, the list container with its title, a progress bar and a scroll view. A caller
 * builds the views, passes them to the constructor, and then reads the public final fields. The
 * binding itself holds no other state and performs no logic.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutWeekCard;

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
}
