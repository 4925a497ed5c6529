/*
 * Horizontal row showing an average text that takes the remaining width and a change text at its
 * end. Each is a single ellipsized line with tabular digits. The row starts hidden. setContent
 * fills both texts, hides whichever is null or blank, colours the change text by its flag, and
 * hides the whole row when both texts are hidden.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;


import kotlin.text.StringsKt;

import nodomain.freeyourgadget.vitabridge.R;

public final class VitaBridgeConclusionView extends LinearLayout {
    /**
     * Built in field initialisers, which run after the superclass constructor, so getContext()
     * inside conclusionText is already available.
     */
    public final TextView avg = conclusionText();
    public final TextView change = conclusionText();

    // The attribute set is dropped when bit 1 of the mask is set.
    public VitaBridgeConclusionView(Context context, AttributeSet attributeSet, int mask) {
        super(context, (mask & 2) != 0 ? null : attributeSet, 0);
        // 0 is horizontal orientation, 16 is vertical-centre gravity, and 8 keeps the row GONE
        // until setContent shows it.
        setOrientation(0);
        setGravity(16);
        setVisibility(8);
        setPadding(VitaBridgeUi.dp(context, 2), VitaBridgeUi.dp(context, 4),
                VitaBridgeUi.dp(context, 2), VitaBridgeUi.dp(context, 6));
        // Width 0 with weight 1 gives the average text all space left after the wrap-content
        // change text.
        addView(avg, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(VitaBridgeUi.dp(context, 6));
        addView(change, params);
    }

    public VitaBridgeConclusionView(Context context, AttributeSet attributeSet) {
        // Mask 4 leaves bit 1 clear, so the XML attributes are kept.
        this(context, attributeSet, 4);
    }

    public final TextView conclusionText() {
        TextView textView = new TextView(getContext());
        // Unit 0 is pixels, matching getDimension, which returns pixels.
        textView.setTextSize(0, textView.getResources().getDimension(R.dimen.vb_detail_delta_text));
        textView.setFontFeatureSettings("tnum");
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    public final void setContent(CharSequence charSequence, CharSequence charSequence2, boolean z) {
        TextView textView = this.avg;
        textView.setText(charSequence);
        TextView textView2 = this.change;
        textView2.setText(charSequence2);
        int i = 0;
        textView.setVisibility(charSequence != null && !StringsKt.isBlank(charSequence) ? 0 : 8);
        textView2.setVisibility(charSequence2 != null && !StringsKt.isBlank(charSequence2) ? 0 : 8);
        textView.setTextColor(getContext().getColor(R.color.vb_ink));
        // If the average is hidden, the change text uses the neutral vb_ink2. Otherwise z picks
        // vb_leaf_ink when true and vb_amber_ink when false.
        int i2 = textView.getVisibility() == 8 ? R.color.vb_ink2 : z ? R.color.vb_leaf_ink : R.color.vb_amber_ink;
        textView2.setTextColor(getContext().getColor(i2));
        // Visibility read back here is what the two lines above just set, so the row hides only
        // when both texts are null or blank.
        if (textView.getVisibility() == 8 && textView2.getVisibility() == 8) {
            i = 8;
        }
        setVisibility(i);
    }
}
