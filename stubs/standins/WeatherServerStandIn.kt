/*
 * Stand-in for the Open-Meteo forecast service that the app's weather fetcher calls
 * (GET /v1/forecast): a small HTTPS server on this machine (see StandInTls) that works out the
 * weather of the asked coordinates itself. The climate is a plain model: the temperature falls
 * with the distance from the equator, follows the season of the hemisphere and the hour of the
 * place's sun time, and the sky of each day comes from the place and the date. timezone=auto
 * answers the zone of the place's longitude. The `vb_weather_server` setting points at it.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds each forecast from a fixed model of latitude, longitude, date and hour instead of
 * measured data, on a loopback HTTPS server that start opens on first use of url.
 */
object WeatherServerStandIn {
    private val SKIES = intArrayOf(0, 1, 2, 3, 45, 51, 61, 63, 80, 71, 95)
    private var server: HttpsServer? = null

    /** How many forecasts were asked for; a test sees whether the app went to the server. */
    @Volatile var requests = 0

    val url: String get() = "https://${StandInTls.host}:${start().address.port}"

    @Synchronized
    fun start(): HttpsServer = server ?: HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
        it.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        it.createContext("/") { exchange -> handle(exchange) }
        it.start()
        server = it
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            check(exchange.requestURI.path == "/v1/forecast") { "unknown path ${exchange.requestURI.path}" }
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val lat = query.getValue("latitude").toDouble()
            val lon = query.getValue("longitude").toDouble()
            require(lat in -90.0..90.0 && lon in -180.0..180.0) { "coordinates out of range" }
            requests++
            200 to forecast(lat, lon, query["forecast_days"]?.toInt() ?: 7, query["timezone"] == "auto")
        } catch (e: Exception) {
            400 to JSONObject().put("error", true).put("reason", e.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun forecast(lat: Double, lon: Double, days: Int, autoZone: Boolean): JSONObject {
        val hours = if (autoZone) (lon / 15).roundToInt() else 0
        // With timezone=auto, Open-Meteo answers the place's real zone name, daylight saving
        // included, but here the zone is a fixed Etc/GMT offset from the longitude in 15-degree
        // steps.
        val zone: ZoneId = if (hours == 0) ZoneOffset.UTC else ZoneId.of("Etc/GMT" + (if (hours > 0) "-" else "+") + abs(hours))
        val now = LocalDateTime.now(zone)
        val today = now.toLocalDate()
        val hourly = listOf("time", "temperature_2m", "relative_humidity_2m", "weather_code", "wind_speed_10m", "wind_direction_10m")
            .associateWith { JSONArray() }
        val daily = listOf("time", "weather_code", "temperature_2m_max", "temperature_2m_min", "uv_index_max", "precipitation_probability_max")
            .associateWith { JSONArray() }
        for (d in 0 until days) {
            val date = today.plusDays(d.toLong())
            val temps = (0 until 24).map { temperature(lat, date, it) }
            val sky = sky(lat, lon, date)
            for (h in 0 until 24) {
                hourly.getValue("time").put(date.atTime(h, 0).toString())
                hourly.getValue("temperature_2m").put(temps[h])
                hourly.getValue("relative_humidity_2m").put(humidity(sky, h))
                hourly.getValue("weather_code").put(sky)
                hourly.getValue("wind_speed_10m").put(wind(lat, lon, date, h))
                hourly.getValue("wind_direction_10m").put(((lon + 180) * 2 + h * 15).roundToInt() % 360)
            }
            daily.getValue("time").put(date.toString())
            daily.getValue("weather_code").put(sky)
            daily.getValue("temperature_2m_max").put(temps.max())
            daily.getValue("temperature_2m_min").put(temps.min())
            daily.getValue("uv_index_max").put(round1(if (sky <= 2) (11 - abs(lat) / 9).coerceAtLeast(1.0) else 2.0))
            daily.getValue("precipitation_probability_max").put(if (sky >= 51) 80 else if (sky >= 3) 30 else 5)
        }
        val temp = temperature(lat, today, now.hour)
        val sky = sky(lat, lon, today)
        val current = JSONObject()
            .put("time", now.withMinute(0).withSecond(0).withNano(0).toString())
            .put("temperature_2m", temp)
            .put("relative_humidity_2m", humidity(sky, now.hour))
            .put("apparent_temperature", round1(temp - wind(lat, lon, today, now.hour) / 10))
            .put("weather_code", sky)
            .put("wind_speed_10m", wind(lat, lon, today, now.hour))
            .put("wind_direction_10m", ((lon + 180) * 2 + now.hour * 15).roundToInt() % 360)
            .put("surface_pressure", round1(1013.0 - sky / 10.0))
        // The reply has no unit blocks, utc_offset_seconds or elevation, all of which Open-Meteo
        // sends.
        return JSONObject()
            .put("latitude", lat).put("longitude", lon)
            .put("timezone", zone.id)
            .put("current", current)
            .put("hourly", JSONObject(hourly))
            .put("daily", JSONObject(daily))
    }

    /** 28 °C at the equator, 0.45 °C less a degree of latitude, ±(latitude/6) over the year, ±4 over the day. */
    private fun temperature(lat: Double, date: LocalDate, hour: Int): Double {
        val summer = if (lat >= 0) 196 else 15
        val season = cos(2 * PI * (date.dayOfYear - summer) / 365.0) * abs(lat) / 6
        val day = sin(2 * PI * (hour - 9) / 24.0) * 4
        return round1(28 - abs(lat) * 0.45 + season + day)
    }

    private fun sky(lat: Double, lon: Double, date: LocalDate): Int {
        val seed = (lat * 7).roundToInt() * 31 + (lon * 3).roundToInt() * 17 + date.toEpochDay().toInt()
        return SKIES[Math.floorMod(seed, SKIES.size)]
    }

    private fun humidity(sky: Int, hour: Int): Int = (45 + sky / 3 + 10 * cos(2 * PI * (hour - 4) / 24.0)).roundToInt().coerceIn(5, 100)

    private fun wind(lat: Double, lon: Double, date: LocalDate, hour: Int): Double =
        round1(5 + abs(lat) / 6 + Math.floorMod((lon * 10).roundToInt() + date.dayOfMonth + hour, 9))

    private fun round1(value: Double) = (value * 10).roundToInt() / 10.0
}
