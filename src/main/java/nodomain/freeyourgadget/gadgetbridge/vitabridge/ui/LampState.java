/*
 * Four lamp states that LampDecision pairs with a label.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

public enum LampState {
    OK,
    WARN,
    ACTIVE,
    OFF;

}
