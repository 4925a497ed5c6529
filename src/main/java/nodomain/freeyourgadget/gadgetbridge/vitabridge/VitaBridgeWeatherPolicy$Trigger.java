/*
 * Lists the events that can prompt a weather push policy check.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public enum VitaBridgeWeatherPolicy$Trigger {
    MANUAL_REFRESH,
    DEVICE_RECONNECTED,
    CITY_CHANGED,
    SCHEDULED_POLL
}
