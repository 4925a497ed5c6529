/*
 * Keeps references to the views of a devices screen. These are a scrolling root, a devices card
 * with header and summary, an outlets card, and a pipeline track with source, HC and outlet
 * stages. The outlets card holds cloud, JSONL and webhook sections, each with a status lamp and
 * status text. A caller creates the views, passes them all to the constructor in one call, and
 * afterwards reads the public final fields. The binding holds no state besides these references
 * and does no work of its own. Any change to what a field shows happens on the view the field
 * points to.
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
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePipelineTrackView;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeStatusLampView;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Plain holder with no methods. Its fields are set once and never reassigned.
 */
public final class FragmentVbDevicesBinding {
  /**
   * The top-level view, typed as NestedScrollView so that scroll calls on it need no cast.
   */
  @NonNull
  public final NestedScrollView rootView;

  @NonNull
  public final MaterialCardView vbDevicesCard;

  @NonNull
  public final LinearLayout vbDevicesCardContainer;

  /**
   * Stored separately from rootView. The constructor takes the two as distinct arguments, so they
   * may or may not be the same view.
   */
  @NonNull
  public final NestedScrollView vbDevicesScroll;

  @NonNull
  public final TextView vbDevicesSectionSummary;

  @NonNull
  public final TextView vbDevicesSubtitle;

  @NonNull
  public final LinearLayout vbMyDevicesHeader;

  /**
   * A bare View used as a separator. Only generic View calls such as visibility changes apply to
   * it.
   */
  @NonNull
  public final View vbOutletCloudDivider;

  /**
   * The cloud, JSONL and webhook lamps all share the custom lamp type. Code that updates one lamp
   * state can therefore take any of the three fields.
   */
  @NonNull
  public final VitaBridgeStatusLampView vbOutletCloudLamp;

  @NonNull
  public final TextView vbOutletCloudStatus;

  @NonNull
  public final View vbOutletDivider;

  @NonNull
  public final LinearLayout vbOutletJsonlDetails;

  @NonNull
  public final VitaBridgeStatusLampView vbOutletJsonlLamp;

  /**
   * A second text line for the JSONL outlet, set independently of vbOutletJsonlStatus.
   */
  @NonNull
  public final TextView vbOutletJsonlNext;

  @NonNull
  public final TextView vbOutletJsonlStatus;

  @NonNull
  public final LinearLayout vbOutletWebhookActions;

  @NonNull
  public final VitaBridgeStatusLampView vbOutletWebhookLamp;

  @NonNull
  public final TextView vbOutletWebhookMeta;

  /**
   * The webhook primary button is a LinearLayout, not a Button. Its icon and label are separate
   * fields, so changing its look means updating both children.
   */
  @NonNull
  public final LinearLayout vbOutletWebhookPrimaryBtn;

  @NonNull
  public final ImageView vbOutletWebhookPrimaryIcon;

  @NonNull
  public final TextView vbOutletWebhookPrimaryText;

  /**
   * A TextView that acts as the retry control. Click handling, if any, is attached to this text
   * view.
   */
  @NonNull
  public final TextView vbOutletWebhookRetryBtn;

  @NonNull
  public final LinearLayout vbOutletWebhookSection;

  @NonNull
  public final TextView vbOutletWebhookStatus;

  @NonNull
  public final MaterialCardView vbOutletsCard;

  @NonNull
  public final LinearLayout vbOutletsHeader;

  /**
   * Custom pipeline track type, kept concrete so its own methods are callable without a cast.
   */
  @NonNull
  public final VitaBridgePipelineTrackView vbPipelineTrack;

  @NonNull
  public final TextView vbStageHcSub;

  /**
   * The outlet stage is split into a FrameLayout circle, a bare View dot, an icon and a subtitle.
   * Each can be changed on its own.
   */
  @NonNull
  public final FrameLayout vbStageOutletCircle;

  @NonNull
  public final View vbStageOutletDot;

  @NonNull
  public final ImageView vbStageOutletIcon;

  @NonNull
  public final TextView vbStageOutletSub;

  @NonNull
  public final TextView vbStageSourceSub;

  public FragmentVbDevicesBinding(@NonNull NestedScrollView rootView,
      @NonNull FrameLayout vbActionTestResults,
      @NonNull AppCompatImageButton vbActionTestResultsRefresh,
      @NonNull MaterialCardView vbDevicesCard, @NonNull LinearLayout vbDevicesCardContainer,
      @NonNull TextView vbDevicesNearbyTitle, @NonNull LinearLayout vbDevicesNearbyToggle,
      @NonNull NestedScrollView vbDevicesScroll,
      @NonNull TextView vbDevicesSectionSummary, @NonNull TextView vbDevicesSubtitle,
      @NonNull MaterialCardView vbDevicesUar, @NonNull LinearLayout vbMyDevicesHeader,
      @NonNull View vbOutletCloudDivider, @NonNull VitaBridgeStatusLampView vbOutletCloudLamp,
      @NonNull LinearLayout vbOutletCloudSection, @NonNull TextView vbOutletCloudStatus,
      @NonNull View vbOutletDivider, @NonNull LinearLayout vbOutletJsonlDetails,
      @NonNull VitaBridgeStatusLampView vbOutletJsonlLamp, @NonNull TextView vbOutletJsonlNext,
      @NonNull LinearLayout vbOutletJsonlSection, @NonNull TextView vbOutletJsonlStatus,
      @NonNull LinearLayout vbOutletWebhookActions,
      @NonNull VitaBridgeStatusLampView vbOutletWebhookLamp,
      @NonNull TextView vbOutletWebhookMeta,
      @NonNull LinearLayout vbOutletWebhookPrimaryBtn,
      @NonNull ImageView vbOutletWebhookPrimaryIcon,
      @NonNull TextView vbOutletWebhookPrimaryText, @NonNull TextView vbOutletWebhookRetryBtn,
      @NonNull LinearLayout vbOutletWebhookSection, @NonNull TextView vbOutletWebhookStatus,
      @NonNull MaterialCardView vbOutletsCard, @NonNull LinearLayout vbOutletsHeader,
      @NonNull VitaBridgePipelineTrackView vbPipelineTrack, @NonNull LinearLayout vbStageHc,
      @NonNull TextView vbStageHcSub, @NonNull LinearLayout vbStageOutlet,
      @NonNull FrameLayout vbStageOutletCircle, @NonNull View vbStageOutletDot,
      @NonNull ImageView vbStageOutletIcon, @NonNull TextView vbStageOutletSub,
      @NonNull LinearLayout vbStageSource, @NonNull TextView vbStageSourceSub) {
    // Each final field is assigned once, in declaration order. Java rejects the constructor if any
    // final field is left unassigned.
    this.rootView = rootView;
    this.vbDevicesCard = vbDevicesCard;
    this.vbDevicesCardContainer = vbDevicesCardContainer;
    this.vbDevicesScroll = vbDevicesScroll;
    this.vbDevicesSectionSummary = vbDevicesSectionSummary;
    this.vbDevicesSubtitle = vbDevicesSubtitle;
    this.vbMyDevicesHeader = vbMyDevicesHeader;
    this.vbOutletCloudDivider = vbOutletCloudDivider;
    this.vbOutletCloudLamp = vbOutletCloudLamp;
    this.vbOutletCloudStatus = vbOutletCloudStatus;
    this.vbOutletDivider = vbOutletDivider;
    this.vbOutletJsonlDetails = vbOutletJsonlDetails;
    this.vbOutletJsonlLamp = vbOutletJsonlLamp;
    this.vbOutletJsonlNext = vbOutletJsonlNext;
    this.vbOutletJsonlStatus = vbOutletJsonlStatus;
    this.vbOutletWebhookActions = vbOutletWebhookActions;
    this.vbOutletWebhookLamp = vbOutletWebhookLamp;
    this.vbOutletWebhookMeta = vbOutletWebhookMeta;
    this.vbOutletWebhookPrimaryBtn = vbOutletWebhookPrimaryBtn;
    this.vbOutletWebhookPrimaryIcon = vbOutletWebhookPrimaryIcon;
    this.vbOutletWebhookPrimaryText = vbOutletWebhookPrimaryText;
    this.vbOutletWebhookRetryBtn = vbOutletWebhookRetryBtn;
    this.vbOutletWebhookSection = vbOutletWebhookSection;
    this.vbOutletWebhookStatus = vbOutletWebhookStatus;
    this.vbOutletsCard = vbOutletsCard;
    this.vbOutletsHeader = vbOutletsHeader;
    this.vbPipelineTrack = vbPipelineTrack;
    this.vbStageHcSub = vbStageHcSub;
    this.vbStageOutletCircle = vbStageOutletCircle;
    this.vbStageOutletDot = vbStageOutletDot;
    this.vbStageOutletIcon = vbStageOutletIcon;
    this.vbStageOutletSub = vbStageOutletSub;
    this.vbStageSourceSub = vbStageSourceSub;
  }

  @NonNull
  public static FragmentVbDevicesBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_vb_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Binds the views of fragment_vb_devices; the root is the scroll view. */
  @NonNull
  public static FragmentVbDevicesBinding bind(@NonNull View rootView) {
    return new FragmentVbDevicesBinding((NestedScrollView) rootView,
        rootView.findViewById(R.id.vb_action_test_results),
        rootView.findViewById(R.id.vb_action_test_results_refresh),
        rootView.findViewById(R.id.vb_devices_card),
        rootView.findViewById(R.id.vb_devices_card_container),
        rootView.findViewById(R.id.vb_devices_nearby_title),
        rootView.findViewById(R.id.vb_devices_nearby_toggle),
        rootView.findViewById(R.id.vb_devices_scroll),
        rootView.findViewById(R.id.vb_devices_section_summary),
        rootView.findViewById(R.id.vb_devices_subtitle),
        rootView.findViewById(R.id.vb_devices_uar),
        rootView.findViewById(R.id.vb_my_devices_header),
        rootView.findViewById(R.id.vb_outlet_cloud_divider),
        rootView.findViewById(R.id.vb_outlet_cloud_lamp),
        rootView.findViewById(R.id.vb_outlet_cloud_section),
        rootView.findViewById(R.id.vb_outlet_cloud_status),
        rootView.findViewById(R.id.vb_outlet_divider),
        rootView.findViewById(R.id.vb_outlet_jsonl_details),
        rootView.findViewById(R.id.vb_outlet_jsonl_lamp),
        rootView.findViewById(R.id.vb_outlet_jsonl_next),
        rootView.findViewById(R.id.vb_outlet_jsonl_section),
        rootView.findViewById(R.id.vb_outlet_jsonl_status),
        rootView.findViewById(R.id.vb_outlet_webhook_actions),
        rootView.findViewById(R.id.vb_outlet_webhook_lamp),
        rootView.findViewById(R.id.vb_outlet_webhook_meta),
        rootView.findViewById(R.id.vb_outlet_webhook_primary_btn),
        rootView.findViewById(R.id.vb_outlet_webhook_primary_icon),
        rootView.findViewById(R.id.vb_outlet_webhook_primary_text),
        rootView.findViewById(R.id.vb_outlet_webhook_retry_btn),
        rootView.findViewById(R.id.vb_outlet_webhook_section),
        rootView.findViewById(R.id.vb_outlet_webhook_status),
        rootView.findViewById(R.id.vb_outlets_card),
        rootView.findViewById(R.id.vb_outlets_header),
        rootView.findViewById(R.id.vb_pipeline_track),
        rootView.findViewById(R.id.vb_stage_hc),
        rootView.findViewById(R.id.vb_stage_hc_sub),
        rootView.findViewById(R.id.vb_stage_outlet),
        rootView.findViewById(R.id.vb_stage_outlet_circle),
        rootView.findViewById(R.id.vb_stage_outlet_dot),
        rootView.findViewById(R.id.vb_stage_outlet_icon),
        rootView.findViewById(R.id.vb_stage_outlet_sub),
        rootView.findViewById(R.id.vb_stage_source),
        rootView.findViewById(R.id.vb_stage_source_sub));
  }
}
