/*
 * Labels the method recorded in BmrResult and DailyEnergyEstimate; only these two constants exist.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public enum BmrMethod {
    KATCH_MCARDLE,
    MIFFLIN_ST_JEOR
}
