/*
 * Bundles a key's label, prefix and token; id is nullable.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class LocalMcpKeyEntry(
    val id: Int?,
    val label: String,
    val prefix: String,
    val token: String,
) {
    /** The key as it may be shown or copied without revealing it: its prefix and an ellipsis. */
    val displayMasked: String
        get() = "$prefix…"
}
