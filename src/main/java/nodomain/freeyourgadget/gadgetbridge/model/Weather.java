package nodomain.freeyourgadget.gadgetbridge.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather the devices are sent: the app stores the latest forecasts here, then asks each
 * device to send them (DeviceService.onSendWeather), and the device's support reads them back.
 */
public final class Weather {
    private static List<WeatherSpec> weatherSpecs = new ArrayList<>();

    private Weather() {
    }

    /** The first spec is the user's own location. */
    public static synchronized void setWeatherSpec(List<WeatherSpec> specs) {
        weatherSpecs = new ArrayList<>(specs);
    }

    public static synchronized List<WeatherSpec> getWeatherSpecs() {
        return new ArrayList<>(weatherSpecs);
    }
}
