/*
 * Lists the formula groups that scale metrics calculations can be dispatched on; the constants
 * carry no data of their own.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

/**
 * Metrics formula dispatch grouping.
 */
public enum VitaBridgeScaleFormulaResolver$FormulaFamily {
    XIAOMI_MISCALE,
    XIAOMI_S400,
    ONEBYONE_HOLTEK,
    QN_TRISA,
    OKOK_V2,
    YUNMAI,
    STANDARD_SUN_2003
}
