/*
 * Categories of preference row the styler tells apart, from category headers to plain info rows.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

/** Kind of a preference row, used to pick its styling. */
public enum VitaBridgePreferenceStyler$RowKind {
    CATEGORY,
    INTERACTIVE,
    NAVIGATION,
    ACTION,
    DANGER_ACTION,
    INFO
}
