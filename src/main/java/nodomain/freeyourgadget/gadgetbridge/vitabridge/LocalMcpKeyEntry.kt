/*
 * Bundles a key's label, prefix and token; id is nullable.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class LocalMcpKeyEntry(
    val id: Int?,
    val label: String,
    val prefix: String,
    val token: String,
)
