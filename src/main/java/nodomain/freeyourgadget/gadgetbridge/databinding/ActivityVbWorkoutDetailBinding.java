/*
 * Keeps direct references to the views of a workout detail screen so that callers can reach each
 * card, text and custom chart view without looking it up again. A caller builds the views, passes
 * all twenty-four to the constructor, and then reads the public final fields. Nothing is computed,
 * copied or cached beyond those references. The fields fall into groups: hero metrics, heart-rate
 * curve and zones, notes, route canvas with its consent and map controls, sources, the splits
 * table, and strength entries. Because no field can be reassigned, replacing a view means building
 * a new binding.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHrCurveView;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeRouteCanvasView;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * An immutable bundle of view references. Every field is public and final, so callers read views
 * straight from the instance, and the instance stays valid only as long as the views it was given.
 */
public final class ActivityVbWorkoutDetailBinding {
  @NonNull
  public final FrameLayout vbDetailDeleteImportBtn;

  @NonNull
  public final MaterialCardView vbDetailHeroCard;

  @NonNull
  public final LinearLayout vbDetailHeroMetrics;

  @NonNull
  public final MaterialCardView vbDetailHrCard;

  /**
   * Typed as the custom curve view rather than a plain View, so callers can use its own methods
   * without casting.
   */
  @NonNull
  public final VitaBridgeHrCurveView vbDetailHrCurve;

  @NonNull
  public final TextView vbDetailHrSummary;

  @NonNull
  public final LinearLayout vbDetailHrZones;

  @NonNull
  public final FrameLayout vbDetailNativeBtn;

  @NonNull
  public final MaterialCardView vbDetailNotesCard;

  @NonNull
  public final TextView vbDetailNotesText;

  /**
   * Kept as the concrete route canvas type so that route data can be handed to it directly.
   */
  @NonNull
  public final VitaBridgeRouteCanvasView vbDetailRouteCanvas;

  @NonNull
  public final MaterialCardView vbDetailRouteCard;

  /**
   * A FrameLayout container. Whatever control sits inside it has no field here, so it must be
   * reached through this host.
   */
  @NonNull
  public final FrameLayout vbDetailRouteConsentBtnHost;

  @NonNull
  public final LinearLayout vbDetailRouteConsentContainer;

  @NonNull
  public final TextView vbDetailRouteElevation;

  @NonNull
  public final FrameLayout vbDetailRouteMapAction;

  @NonNull
  public final LinearLayout vbDetailSources;

  @NonNull
  public final TextView vbDetailSplitsBestBadge;

  @NonNull
  public final MaterialCardView vbDetailSplitsCard;

  @NonNull
  public final TextView vbDetailSplitsColElev;

  @NonNull
  public final TextView vbDetailSplitsColHr;

  @NonNull
  public final LinearLayout vbDetailSplitsRows;

  @NonNull
  public final MaterialCardView vbDetailStrengthCard;

  @NonNull
  public final LinearLayout vbDetailStrengthContainer;

  public ActivityVbWorkoutDetailBinding(@NonNull FrameLayout vbDetailDeleteImportBtn,
      @NonNull MaterialCardView vbDetailHeroCard, @NonNull LinearLayout vbDetailHeroMetrics,
      @NonNull MaterialCardView vbDetailHrCard, @NonNull VitaBridgeHrCurveView vbDetailHrCurve,
      @NonNull TextView vbDetailHrSummary, @NonNull LinearLayout vbDetailHrZones,
      @NonNull FrameLayout vbDetailNativeBtn, @NonNull MaterialCardView vbDetailNotesCard,
      @NonNull TextView vbDetailNotesText, @NonNull VitaBridgeRouteCanvasView vbDetailRouteCanvas,
      @NonNull MaterialCardView vbDetailRouteCard,
      @NonNull FrameLayout vbDetailRouteConsentBtnHost,
      @NonNull LinearLayout vbDetailRouteConsentContainer,
      @NonNull TextView vbDetailRouteElevation, @NonNull FrameLayout vbDetailRouteMapAction,
      @NonNull LinearLayout vbDetailSources, @NonNull TextView vbDetailSplitsBestBadge,
      @NonNull MaterialCardView vbDetailSplitsCard, @NonNull TextView vbDetailSplitsColElev,
      @NonNull TextView vbDetailSplitsColHr, @NonNull LinearLayout vbDetailSplitsRows,
      @NonNull MaterialCardView vbDetailStrengthCard,
      @NonNull LinearLayout vbDetailStrengthContainer) {
    // Each final field must be assigned exactly once before the constructor returns, which Java
    // enforces. Adding a field therefore means adding both a parameter and an assignment here.
    this.vbDetailDeleteImportBtn = vbDetailDeleteImportBtn;
    this.vbDetailHeroCard = vbDetailHeroCard;
    this.vbDetailHeroMetrics = vbDetailHeroMetrics;
    this.vbDetailHrCard = vbDetailHrCard;
    this.vbDetailHrCurve = vbDetailHrCurve;
    this.vbDetailHrSummary = vbDetailHrSummary;
    this.vbDetailHrZones = vbDetailHrZones;
    this.vbDetailNativeBtn = vbDetailNativeBtn;
    this.vbDetailNotesCard = vbDetailNotesCard;
    this.vbDetailNotesText = vbDetailNotesText;
    this.vbDetailRouteCanvas = vbDetailRouteCanvas;
    this.vbDetailRouteCard = vbDetailRouteCard;
    this.vbDetailRouteConsentBtnHost = vbDetailRouteConsentBtnHost;
    this.vbDetailRouteConsentContainer = vbDetailRouteConsentContainer;
    this.vbDetailRouteElevation = vbDetailRouteElevation;
    this.vbDetailRouteMapAction = vbDetailRouteMapAction;
    this.vbDetailSources = vbDetailSources;
    this.vbDetailSplitsBestBadge = vbDetailSplitsBestBadge;
    this.vbDetailSplitsCard = vbDetailSplitsCard;
    this.vbDetailSplitsColElev = vbDetailSplitsColElev;
    this.vbDetailSplitsColHr = vbDetailSplitsColHr;
    this.vbDetailSplitsRows = vbDetailSplitsRows;
    this.vbDetailStrengthCard = vbDetailStrengthCard;
    this.vbDetailStrengthContainer = vbDetailStrengthContainer;
  }

  /** Inflates activity_vb_workout_detail into [parent] (added to it when attachToParent). */
  @NonNull
  public static ActivityVbWorkoutDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_vb_workout_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVbWorkoutDetailBinding bind(@NonNull View rootView) {
    return new ActivityVbWorkoutDetailBinding(
        rootView.findViewById(R.id.vb_detail_delete_import_btn),
        rootView.findViewById(R.id.vb_detail_hero_card),
        rootView.findViewById(R.id.vb_detail_hero_metrics),
        rootView.findViewById(R.id.vb_detail_hr_card),
        rootView.findViewById(R.id.vb_detail_hr_curve),
        rootView.findViewById(R.id.vb_detail_hr_summary),
        rootView.findViewById(R.id.vb_detail_hr_zones),
        rootView.findViewById(R.id.vb_detail_native_btn),
        rootView.findViewById(R.id.vb_detail_notes_card),
        rootView.findViewById(R.id.vb_detail_notes_text),
        rootView.findViewById(R.id.vb_detail_route_canvas),
        rootView.findViewById(R.id.vb_detail_route_card),
        rootView.findViewById(R.id.vb_detail_route_consent_btn_host),
        rootView.findViewById(R.id.vb_detail_route_consent_container),
        rootView.findViewById(R.id.vb_detail_route_elevation),
        rootView.findViewById(R.id.vb_detail_route_map_action),
        rootView.findViewById(R.id.vb_detail_sources),
        rootView.findViewById(R.id.vb_detail_splits_best_badge),
        rootView.findViewById(R.id.vb_detail_splits_card),
        rootView.findViewById(R.id.vb_detail_splits_col_elev),
        rootView.findViewById(R.id.vb_detail_splits_col_hr),
        rootView.findViewById(R.id.vb_detail_splits_rows),
        rootView.findViewById(R.id.vb_detail_strength_card),
        rootView.findViewById(R.id.vb_detail_strength_container));
  }
}
