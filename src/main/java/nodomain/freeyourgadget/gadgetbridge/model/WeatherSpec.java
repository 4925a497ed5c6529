package nodomain.freeyourgadget.gadgetbridge.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One location's weather as the devices are sent it: current conditions, today's range, daily
 * forecasts from tomorrow on and hourly forecasts. Temperatures are in Kelvin, condition codes are
 * OpenWeatherMap's, timestamps are seconds since the epoch.
 */
public class WeatherSpec {
    public int timestamp;
    public String location;
    public float latitude;
    public float longitude;
    /** 1 when this is the weather at the user's own location. */
    public int currentLocation;
    public int currentTemp;
    public int feelsLikeTemp;
    public int currentHumidity;
    public int currentConditionCode;
    public String currentCondition;
    public float windSpeed;
    public int windDirection;
    public float pressure;
    public int todayMaxTemp;
    public int todayMinTemp;
    public float uvIndex;
    public int precipProbability;
    public final List<Daily> forecasts = new ArrayList<>();
    public final List<Hourly> hourly = new ArrayList<>();

    public static class Daily {
        public int maxTemp;
        public int minTemp;
        public int conditionCode;
    }

    public static class Hourly {
        public int timestamp;
        public int temp;
        public int conditionCode;
        public int humidity;
        public float windSpeed;
        public int windDirection;
    }
}
