/*
 * Adapts one wrapped function to the argument type that each caller delivers, converting or
 * checking the argument first according to classId and sometimes changing the result. Branches 0,
 * 1 and 8 return the wrapped function's result cast to Boolean or String. Branches 7 and the last
 * one always return true. Branch 6 returns the parsed struct. Branches 2 to 5 fall through and
 * return Unit.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import io.kaitai.struct.ByteBufferKaitaiStream
import io.kaitai.struct.KaitaiStruct
import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsScope
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.ListEntry
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.ListSetting
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.editors.ZoneChoice
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.prefs.RedmiBudsEqualizerBand
import nodomain.freeyourgadget.gadgetbridge.devices.redmibuds.prefs.RedmiBudsEqualizerBandLevel
import nodomain.freeyourgadget.vitabridge.R

class SettingsCallback(
    private val function: Function1<Any?, Any?>,
    private val classId: Byte
) : Function1<Any, Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(listener: Any): Any {
        when (this.classId.toInt()) {
            // single throws unless the list holds exactly one Boolean.
            0 -> return this.function.invoke((listener as List<Boolean>).single()) as Boolean
            // The Double is truncated toward zero, so 2.9 passes 2 and -2.9 passes -2.
            1 -> return this.function.invoke((listener as Double).toInt()) as String
            2 -> {
                val choice = listener as ZoneChoice
                this.function.invoke(choice.zone.toLong())
            }
            3 -> {
                val scope = listener as DeviceSettingsScope
                // Adds one list setting per equalizer band to the scope. Each offers every band
                // level keyed by its lower-case name, defaults to the lower-case name of FLAT, and
                // reports changes through the wrapped function.
                for (band in RedmiBudsEqualizerBand.entries) {
                    scope.items.add(
                        ListSetting(
                            band.preferenceKey,
                            band.label,
                            0, R.drawable.ic_graphic_eq, 0, 0,
                            RedmiBudsEqualizerBandLevel.values().toList().map { ListEntry.Res(it.name.lowercase(Locale.ROOT), it.label) },
                            null,
                            RedmiBudsEqualizerBandLevel.FLAT.name.lowercase(Locale.ROOT),
                            null,
                            this.function,
                            true
                        )
                    )
                }
            }
            4 -> this.function.invoke(listener as Boolean)
            5 -> this.function.invoke(listener as String)
            6 -> {
                val bytes = listener as ByteArray
                // The wrapped function only builds the struct around a stream over the bytes;
                // _read must run before returning so the fields are parsed.
                val struct = this.function.invoke(ByteBufferKaitaiStream(bytes)) as KaitaiStruct.ReadWrite
                struct._read()
                return struct
            }
            7 -> {
                val url = listener as String
                this.function.invoke(url)
                return true
            }
            8 -> {
                val kinds = listener as List<*>
                return this.function.invoke(kinds.single()) as Boolean
            }
            else -> {
                val urlStr = listener as String
                this.function.invoke(urlStr.trim())
                return true
            }
        }
        // Branches that did not return above end here with Unit.
        return Unit
    }
}
