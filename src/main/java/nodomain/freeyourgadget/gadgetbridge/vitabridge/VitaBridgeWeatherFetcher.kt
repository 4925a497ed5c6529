/*
 * Fetches a seven-day forecast from Open-Meteo for one coordinate, turns it into a WeatherSpec,
 * stores it in Weather and asks each initialized, weather-capable device to send it.
 * fetchAndPushBlocking first checks VitaBridgeWeatherWorker.evaluatePush against the last push time and the
 * configured interval. It then requests the forecast and passes the body to
 * parseOpenMeteoToWeatherSpec. The parser converts Celsius to rounded Kelvin with celsiusToKelvin
 * and WMO codes to OpenWeatherMap codes with wmoToOwmConditionCode, filling the current, today,
 * daily and hourly parts.
 */
@file:JvmName("VitaBridgeWeatherFetcher")

package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.model.Weather
import nodomain.freeyourgadget.gadgetbridge.model.WeatherSpec
import nodomain.freeyourgadget.vitabridge.R

import org.json.JSONObject
import org.slf4j.LoggerFactory

private val LOG = LoggerFactory.getLogger("nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherFetcher")

/**
 * Fetch current weather + daily/hourly forecast for a given location from
 * Open-Meteo (no API key). Parse into a [WeatherSpec] and queue it via
 * [GBApplication.deviceService]'s onSendWeather() for every initialized,
 * weather-capable device.
 *
 * Returns true once the forecast was fetched and handed to the devices (even if
 * none was suitable), false if the policy suppressed it or the fetch failed.
 *
 * Not a suspend function: blocking HTTP/IO is expected, callers must run this
 * off the main thread.
 */
fun fetchAndPushBlocking(context: Context, lat: Double, lon: Double, locationName: String, trigger: VitaBridgeWeatherPolicy.Trigger): Boolean {
    val now = System.currentTimeMillis()
    // Only the first element, the last push time in milliseconds, feeds the gate; the same now is
    // later passed to recordPushSuccess, so both see one instant.
    val lastPush = VitaBridgeWeatherWorker.getLastPushSummary(context)
    val decision = VitaBridgeWeatherWorker.evaluatePush(
        trigger = trigger,
        nowMs = now,
        time = LocalTime.now(),
        lastPushMs = lastPush.first,
        intervalMinutes = VitaBridgeWeatherWorker.getIntervalMinutes(context),
    )
    if (!decision.shouldPush) {
        LOG.debug("Skipping weather push: {}", decision.reason)
        return false
    }

    // Locale.US keeps the decimal separator a dot whatever the device locale. timezone=auto makes
    // the API report times in the location's own zone, which the parser reads back from the
    // timezone field.
    val url = URL(
        weatherServer(context) + "/v1/forecast" +
            "?latitude=${"%.4f".format(Locale.US, lat)}" +
            "&longitude=${"%.4f".format(Locale.US, lon)}" +
            "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m,wind_direction_10m,surface_pressure" +
            "&hourly=temperature_2m,relative_humidity_2m,weather_code,wind_speed_10m,wind_direction_10m" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,uv_index_max,precipitation_probability_max" +
            "&timezone=auto&forecast_days=7",
    )
    val connection = url.openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    // A connect or read that takes longer than 10 s throws, and the catch below turns that into
    // false.
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    try {
        val code = connection.responseCode
        // Any non-2xx status returns false without reading the body, and finally still
        // disconnects.
        if (code !in 200..299) {
            LOG.warn("Open-Meteo HTTP {}", code)
            return false
        }
        val body = BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        val spec = parseOpenMeteoToWeatherSpec(body, locationName, lat, lon, context)
        // The spec is stored before any device is notified, because onSendWeather is called
        // without a spec argument.
        Weather.setWeatherSpec(listOf(spec))
        var pushedAny = false
        val devManager = GBApplication.app().deviceManagerInstance
        // Devices that are not yet initialized, or whose coordinator reports no weather support,
        // are skipped.
        for (device in devManager.devices.filter { it.isInitialized && it.deviceCoordinator.supportsWeather(it) }) {
            GBApplication.deviceService(device).onSendWeather()
            pushedAny = true
        }
        // When no device was eligible, the push summary is left unchanged, yet the function still
        // returns true because the forecast itself was fetched.
        if (pushedAny) {
            VitaBridgeWeatherWorker.recordPushSuccess(context, spec.location ?: "", now)
        }
        return true
    } catch (e: Exception) {
        LOG.warn("Failed to fetch/push Open-Meteo weather", e)
        return false
    } finally {
        connection.disconnect()
    }
}

/** The forecast server, Open-Meteo unless the `vb_weather_server` setting names another. */
fun weatherServer(context: Context): String =
    GBApplication.getPrefs().getString("vb_weather_server", "https://api.open-meteo.com").trimEnd('/')

/**
 * Rounds to the nearest whole Kelvin: 21.4 °C gives 294.55, which becomes 295.
 */
fun celsiusToKelvin(c: Double): Int = (c + 273.15).roundToInt()

/**
 * Each of the current, daily and hourly blocks is optional. A field missing from a block that is
 * present falls back to a fixed default, such as 20 °C, or code -1, which maps to the unknown
 * condition.
 */
fun parseOpenMeteoToWeatherSpec(
    json: String,
    locationName: String,
    lat: Double,
    lon: Double,
    context: Context,
): WeatherSpec {
    val root = JSONObject(json)
    val systemZone = ZoneId.systemDefault()
    // Hourly times are local to the forecast location, so the zone named in the response is used;
    // a missing or unknown id falls back to the device zone.
    val zoneId =
        runCatching { ZoneId.of(root.getString("timezone")) }.getOrNull()
            ?: systemZone
    val current = root.optJSONObject("current")
    val daily = root.optJSONObject("daily")
    val hourly = root.optJSONObject("hourly")

    val now = System.currentTimeMillis() / 1000L
    val spec = WeatherSpec()
    spec.timestamp = now.toInt()
    // A blank name becomes the coordinates at two decimals; for example, 48.13743, 11.57549 gives
    // 48.14,11.58.
    spec.location = locationName.ifBlank { "%.2f,%.2f".format(Locale.US, lat, lon) }
    spec.latitude = lat.toFloat()
    spec.longitude = lon.toFloat()
    spec.currentLocation = 1

    // Current
    if (current != null) {
        val wmoCode = current.optInt("weather_code", -1)
        spec.currentTemp = celsiusToKelvin(current.optDouble("temperature_2m", 20.0))
        spec.feelsLikeTemp = celsiusToKelvin(current.optDouble("apparent_temperature", current.optDouble("temperature_2m", 20.0)))
        spec.currentHumidity = current.optInt("relative_humidity_2m", 0)
        spec.currentConditionCode = wmoToOwmConditionCode(wmoCode)
        // The text groups codes more coarsely than the condition code does: 1 and 2 share one
        // string but map to 801 and 802.
        spec.currentCondition = context.getString(
            when (wmoCode) {
                0 -> R.string.vb_r2_hc_weather_clear
                1, 2 -> R.string.vb_r2_hc_weather_cloudy
                3 -> R.string.vb_r2_hc_weather_overcast
                45, 48 -> R.string.vb_r2_hc_weather_fog
                51, 53, 55, 56, 57 -> R.string.vb_r2_hc_weather_drizzle
                61 -> R.string.vb_r2_hc_weather_light_rain
                63 -> R.string.vb_r2_hc_weather_moderate_rain
                65 -> R.string.vb_r2_hc_weather_heavy_rain
                66, 67 -> R.string.vb_r2_hc_weather_freezing_rain
                80, 81, 82 -> R.string.vb_r2_hc_weather_showers
                71, 73, 75, 77, 85, 86 -> R.string.vb_r2_hc_weather_snow
                95, 96, 99 -> R.string.vb_r2_hc_weather_thunderstorm
                else -> R.string.vb_r2_hc_weather_unknown
            },
        )
        spec.windSpeed = current.optDouble("wind_speed_10m", 0.0).toFloat()
        spec.windDirection = current.optInt("wind_direction_10m", 0)
        spec.pressure = current.optDouble("surface_pressure", 0.0).toFloat()
    }

    // Daily
    val maxArr = daily?.optJSONArray("temperature_2m_max")
    val minArr = daily?.optJSONArray("temperature_2m_min")
    val codeArr = daily?.optJSONArray("weather_code")
    val uvArr = daily?.optJSONArray("uv_index_max")
    val precipArr = daily?.optJSONArray("precipitation_probability_max")
    if (maxArr != null && minArr != null && codeArr != null) {
        // Arrays of unequal length are cut to the shortest, so a day is used only when its max,
        // min and code all exist.
        val n = minOf(maxArr.length(), minArr.length(), codeArr.length())
        if (n > 0) {
            // Index 0 is today and fills the top-level fields; UV and precipitation are taken only
            // for today, and only when their arrays are present.
            spec.todayMaxTemp = celsiusToKelvin(maxArr.optDouble(0, 20.0))
            spec.todayMinTemp = celsiusToKelvin(minArr.optDouble(0, 15.0))
            if (uvArr != null && uvArr.length() > 0) spec.uvIndex = uvArr.optDouble(0, 0.0).toFloat()
            if (precipArr != null && precipArr.length() > 0) spec.precipProbability = precipArr.optInt(0, 0)
            // Days from 1 onward become forecasts, so seven returned days yield six entries.
            for (i in 1 until n) {
                val d = WeatherSpec.Daily()
                d.maxTemp = celsiusToKelvin(maxArr.optDouble(i, 20.0))
                d.minTemp = celsiusToKelvin(minArr.optDouble(i, 15.0))
                d.conditionCode = wmoToOwmConditionCode(codeArr.optInt(i, -1))
                spec.forecasts.add(d)
            }
        } else {
            // Without daily data, today's range collapses to the current temperature. That value
            // stays at WeatherSpec's own when there was no current block.
            spec.todayMaxTemp = spec.currentTemp
            spec.todayMinTemp = spec.currentTemp
        }
    } else {
        spec.todayMaxTemp = spec.currentTemp
        spec.todayMinTemp = spec.currentTemp
    }

    // Hourly — keep up to 24 entries, skipping stale hours.
    val timeArr = hourly?.optJSONArray("time")
    val tempArr = hourly?.optJSONArray("temperature_2m")
    val hCodeArr = hourly?.optJSONArray("weather_code")
    val hHumArr = hourly?.optJSONArray("relative_humidity_2m")
    val hWindSpeedArr = hourly?.optJSONArray("wind_speed_10m")
    val hWindDirArr = hourly?.optJSONArray("wind_direction_10m")
    if (timeArr != null && tempArr != null && hCodeArr != null) {
        // Invalid or stale entries are skipped without counting toward the 24-entry cap.
        val n = minOf(timeArr.length(), tempArr.length(), hCodeArr.length())
        var added = 0
        for (i in 0 until n) {
            if (added >= 24) break
            val iso = timeArr.optString(i, "")
            if (iso.isBlank()) continue
            val hourTs =
                runCatching {
                    // The times carry no offset, so they are placed in zoneId before conversion; a
                    // string that fails to parse skips the entry.
                    LocalDateTime.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        .atZone(zoneId)
                        .toEpochSecond()
                }.getOrNull() ?: continue
            // Sanity-bound the parsed epoch before narrowing to a 32-bit timestamp.
            val safeTs = hourTs.takeIf { it in (now - 100L * 365 * 24 * 3600)..(now + 100L * 365 * 24 * 3600) }?.toInt() ?: continue
            // Skip hours fully in the past (> 30 min ago)
            if (safeTs < now - 1800) continue
            // Entries that reach this point are at most 30 minutes old: at 12:20 the 12:00 slot is
            // kept, while at 12:31 it was dropped.
            val h = WeatherSpec.Hourly()
            h.timestamp = safeTs
            h.temp = celsiusToKelvin(tempArr.optDouble(i, 20.0))
            h.conditionCode = wmoToOwmConditionCode(hCodeArr.optInt(i, -1))
            h.humidity = hHumArr?.optInt(i, 0) ?: 0
            h.windSpeed = hWindSpeedArr?.optDouble(i, 0.0)?.toFloat() ?: 0f
            h.windDirection = hWindDirArr?.optInt(i, 0) ?: 0
            spec.hourly.add(h)
            added++
        }
    }

    return spec
}

/**
 * Map WMO weather interpretation codes (Open-Meteo) to OpenWeatherMap condition
 * codes; unknown codes map to 3200.
 */
fun wmoToOwmConditionCode(wmo: Int): Int = when (wmo) {
    0 -> 800
    1 -> 801
    2 -> 802
    3 -> 804
    45, 48 -> 741
    // The drizzle intensities collapse to one code, while rain codes 61, 63 and 65 keep separate
    // codes 500 to 502.
    51, 53, 55 -> 301
    56, 57 -> 311
    61 -> 500
    63 -> 501
    65 -> 502
    66, 67 -> 511
    71 -> 600
    73 -> 601
    75 -> 602
    77 -> 611
    80, 81, 82 -> 521
    85, 86 -> 621
    95 -> 211
    96, 99 -> 202
    else -> 3200
}
