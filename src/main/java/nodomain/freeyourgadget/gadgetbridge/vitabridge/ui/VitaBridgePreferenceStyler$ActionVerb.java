/*
 * Fixed set of action verbs, each tied to the string resource that labels an action row's chip. A
 * RowSpec carries at most one of them alongside its row kind.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import nodomain.freeyourgadget.vitabridge.R;

/** Verb shown on an action row's chip; {@code labelRes} is its string resource. */
public enum VitaBridgePreferenceStyler$ActionVerb {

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

    VitaBridgePreferenceStyler$ActionVerb(int labelRes) {
        this.labelRes = labelRes;
    }
}
