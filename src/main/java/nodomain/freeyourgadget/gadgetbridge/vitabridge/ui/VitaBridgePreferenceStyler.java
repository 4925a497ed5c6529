/*
 * The preference styler: apply styles a preference list; its types are the kind of a row, the verb of an action row's chip, the style
 * decision pairing the two, and the decoration that spaces rows into grouped cards.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import nodomain.freeyourgadget.vitabridge.R;

public final class VitaBridgePreferenceStyler {
    /**
     * Styles the rows of a preference list as grouped cards: the decoration spaces the groups, each
     * row is styled as it is attached, and every row again after the adapter's data changes.
     */
    public static void apply(Context ctx, RecyclerView rv) {
        rv.addItemDecoration(new GroupedCardDecoration(ctx));
        rv.addOnChildAttachStateChangeListener(new VitaBridgePreferenceStylerAttachListener(ctx, rv));
        Runnable restyleAll = () -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                VitaBridgePreferenceRows.styleRow(ctx, rv, rv.getChildAt(i));
            }
            rv.invalidateItemDecorations();
        };
        if (rv.getAdapter() != null) {
            rv.getAdapter().registerAdapterDataObserver(new VitaBridgePreferenceStylerChangeObserver(rv, restyleAll));
        }
    }

    /*
     * RecyclerView decoration that spaces preference rows into groups and draws dividers between them.
     * getItemOffsets adds a small top gap above category headers and a bottom gap after a group's last
     * row. onDrawOver paints an inset hairline at the bottom edge of every other visible row. Both
     * passes ask isPositionCategory and the second element of computeGroupFlags for each
     * adapter position, so spacing and dividers always agree on which row ends a group.
     */
    /**
     * Draws the hairline divider between rows inside a group and spaces groups and category
     * headers apart. Divider only, no per-row background.
     */
    public static final class GroupedCardDecoration extends RecyclerView.ItemDecoration {

        /**
         * Fill paint: dividers are drawn as thin rectangles, not stroked lines.
         */
        public final Paint dividerPaint;
        public final float dividerInset;
        public final float dividerHeight;
        public final int groupGapBottom;

        public GroupedCardDecoration(Context ctx) {
            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setStyle(Paint.Style.FILL);
            dividerPaint.setColor(ctx.getColor(R.color.vb_hair));
            dividerInset = VitaBridgeUi.dp(ctx, 16);
            // The divider is never thinner than 1 px, whatever the dp call returns.
            dividerHeight = Math.max(1f, VitaBridgeUi.dp(ctx, 1));
            groupGapBottom = VitaBridgeUi.dp(ctx, 10);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            final int pos = parent.getChildAdapterPosition(view);
            // A view being removed or not yet bound has no adapter position; it gets zero offsets.
            if (pos == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            if (VitaBridgePreferenceRows.isPositionCategory(parent, pos)) {
                // Breathing room above a category header.
                outRect.set(0, VitaBridgeUi.dp(view.getContext(), 2), 0, 0);
                return;
            }
            // The second element of the group flags is read as "last row of its group". The unboxing
            // cast needs it to be a non-null Boolean.
            final boolean last = (Boolean) VitaBridgePreferenceRows.computeGroupFlags(parent, pos).getSecond();
            // Separation between groups: bottom spacing on a group's LAST row.
            outRect.set(0, 0, 0,
                    (last) ? groupGapBottom : 0);
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent,
                @NonNull RecyclerView.State state) {
            final int count = parent.getChildCount();
            if (count == 0) return;
            final float left = parent.getPaddingLeft();
            final float right = parent.getWidth() - parent.getPaddingRight();
            // With padding equal to or wider than the view, there is no horizontal span left to draw
            // in.
            if (right <= left) return;   // no room for a divider
            for (int i = 0; i < count; i++) {
                final View child = parent.getChildAt(i);
                final int pos = parent.getChildAdapterPosition(child);
                // Rows without an adapter position and category headers never get a divider.
                if (pos == RecyclerView.NO_POSITION || VitaBridgePreferenceRows.isPositionCategory(parent, pos)) continue;
                // Divider BELOW every row except a category header and the last of
                // a group.
                if ((Boolean) VitaBridgePreferenceRows.computeGroupFlags(parent, pos).getSecond()) continue;
                // The divider sits inside the row's bottom edge, from y minus dividerHeight up to y.
                // It is inset 16 dp on both sides within the padding. getBottom ignores translation,
                // so a row moving during an item animation leaves its divider at the laid-out
                // position.
                final float y = child.getBottom();
                c.drawRect(left + dividerInset, y - dividerHeight,
                        right - dividerInset, y, dividerPaint);
            }
        }
    }

    /*
     * Categories of preference row the styler tells apart, from category headers to plain info rows.
     */
    /** Kind of a preference row, used to pick its styling. */
    public enum RowKind {
        CATEGORY,
        INTERACTIVE,
        NAVIGATION,
        ACTION,
        DANGER_ACTION,
        INFO
    }

    /*
     * Fixed set of action verbs, each tied to the string resource that labels an action row's chip. A
     * RowSpec carries at most one of them alongside its row kind.
     */
    /** Verb shown on an action row's chip; {@code labelRes} is its string resource. */
    public enum ActionVerb {

        REBOOT(R.string.vb_pref_action_reboot),
        EMPTY(R.string.vb_pref_action_empty),
        DELETE(R.string.vb_pref_action_delete),
        CLEAR(R.string.vb_pref_action_clear),
        RESET(R.string.vb_pref_action_reset),
        SEND(R.string.vb_pref_action_send),
        ADD(R.string.vb_pref_action_add),
        TEST(R.string.vb_pref_action_test),
        SHARE(R.string.vb_pref_action_share),
        FETCH(R.string.vb_pref_action_fetch),
        RETRY(R.string.vb_pref_action_retry),
        SET(R.string.vb_pref_action_set),
        RUN(R.string.vb_pref_action_run);

        /**
         * Resource id passed to the constructor. Resolve it through a Context to get the displayed
         * label text.
         */
        public final int labelRes;

        ActionVerb(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /*
     * Immutable value pairing a row kind with an optional action verb. Equality, hashing and text are
     * all built from both fields, so two specs compare equal exactly when kind and verb match.
     */
    /**
     * Style decision for one row: its kind and, where given, the verb of its action chip.
     */
    public static final class RowSpec {

        public final RowKind kind;
        /**
         * Null when the spec is built with the one-argument constructor.
         */
        public final ActionVerb actionVerb;

        public RowSpec(RowKind kind) {
            this(kind, null);
        }

        public RowSpec(RowKind kind,
                ActionVerb actionVerb) {
            this.kind = kind;
            this.actionVerb = actionVerb;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RowSpec)) {
                return false;
            }
            RowSpec other = (RowSpec) o;
            // Both fields are enums, so reference comparison is exact and also matches two null verbs.
            return kind == other.kind && actionVerb == other.actionVerb;
        }

        @Override
        public final int hashCode() {
            // Kind is dereferenced directly, so a spec with a null kind throws here. A null verb
            // contributes 0 to the hash.
            return kind.hashCode() * 31 + (actionVerb == null ? 0 : actionVerb.hashCode());
        }

        @Override
        public final String toString() {
            return "RowSpec(kind=" + kind + ", actionVerb=" + actionVerb + ")";
        }
    }
}
