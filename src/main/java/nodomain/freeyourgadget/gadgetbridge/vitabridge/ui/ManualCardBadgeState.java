/*
 * Three badge states: confirmed read-only, or pending and either actionable or read-only.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum ManualCardBadgeState {
    CONFIRMED_READ_ONLY,
    PENDING_ACTIONABLE,
    PENDING_READ_ONLY;

}
