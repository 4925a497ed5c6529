/*
 * The external services the app can log in to and upload workouts to, looked up by their id (the
 * prefix of their settings and the host of their login callback).
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices

import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainService

object ExternalServiceRegistry {
    @JvmField
    val ALL: List<ExternalService> = listOf(EndurainService)

    /** The service with [id], or null when there is none. */
    @JvmStatic
    fun byId(id: String): ExternalService? = ALL.firstOrNull { it.id == id }
}
