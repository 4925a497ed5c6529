/*
 * One token's id, label, prefix and timestamps; lastUsedAt may be null.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class CloudMcpTokenItem(
    val id: Int,
    val label: String,
    val tokenPrefix: String,
    val createdAt: String,
    val lastUsedAt: String?
)
