package nodomain.freeyourgadget.gadgetbridge.vendorimport

import java.time.LocalDate
import java.util.LinkedHashMap
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType

/**
 * Une entrée "device" issue d'un export fabricant.
 * Le [counts] associe à chaque catégorie un nombre de mesures.
 */
data class VendorExportDevice(
    val id: String,
    val name: String,
    val serialNumber: String?,
    val deviceType: DeviceType?,
    val firstDate: LocalDate?,
    val lastDate: LocalDate?,
    @JvmField val counts: LinkedHashMap<VendorDataCategory, Int>
)
