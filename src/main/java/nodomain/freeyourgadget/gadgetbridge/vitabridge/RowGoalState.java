/*
 * A three-valued state with no fields or methods; its ordinal order is OK, WARN, NONE.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public enum RowGoalState {
    OK,
    WARN,
    NONE
}
