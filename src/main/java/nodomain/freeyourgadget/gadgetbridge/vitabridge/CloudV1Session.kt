/*
 * Holds a signed-in account's server, tokens, retention settings and optional e-mail details as
 * one immutable value.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * authMode's default reads emailMasked, which is declared earlier; passing authMode explicitly
 * overrides that default.
 */
data class CloudV1Session(
    val server: String,
    val accountId: String,
    val accessToken: String,
    val refreshToken: String,
    val mcpToken: String?,
    val mcpTokenPrefix: String?,
    val recoveryCode: String? = null,
    val emailMasked: String? = null,
    // Without a masked e-mail the session is treated as anonymous.
    val authMode: String = if (emailMasked.isNullOrBlank()) "anonymous" else "email",
    val retentionDays: Int = 30,
    val backfillRetentionDays: Int = 7,
    val encryptionEnabled: Boolean = false,
    val emailFull: String? = null,
    val mcpTokenLabel: String? = null,
    val expiresAt: String? = null,
) {
    /**
     * Recomputed on each read: a non-blank emailMasked wins, else accountId, so emailMasked null
     * yields accountId.
     */
    val displayLabel: String
        get() = emailMasked?.takeIf(String::isNotBlank) ?: accountId

    /** The bearer token of the account's API calls, such as the key endpoints. */
    val apiToken: String
        get() = accessToken

    /** The server that the assistant's MCP and REST addresses hang off. */
    val mcpHint: String
        get() = server
}
