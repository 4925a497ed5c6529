/*
 * Keeps the app's webhook credentials and cloud account session in encrypted shared preferences,
 * and manages a small vault of MCP access keys beside them. Two lazily opened stores are used: one
 * for the webhook bearer token and HMAC secret, and one for everything cloud-related. In the cloud
 * store, the vault is a JSON array of keys. The plain MCP token, prefix and label entries hold
 * whichever key is currently selected. Every vault operation reads the current list through
 * listLocalMcpKeys, rewrites the whole array and updates the selected-key entries in the same
 * editor commit, so the vault and the selection change together.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.slf4j.LoggerFactory

/**
 * Holds no state of its own beyond the two lazily created preference stores, so several instances
 * over the same context read and write the same files.
 */
class VitaBridgeSecretStore(private val context: Context) {
    /**
     * Opened on first access to the bearer token or HMAC secret. If the master key or the
     * encrypted file cannot be created, the exception is logged and ordinary private preferences
     * under the same file name are used instead, so these two properties keep working either way.
     */
    private val preferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                "vitabridge_hub_secrets",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (error: Exception) {
            LOG.warn("EncryptedSharedPreferences unavailable, falling back to private prefs", error)
            context.getSharedPreferences("vitabridge_hub_secrets", Context.MODE_PRIVATE)
        }
    }

    /**
     * Unlike the webhook store, this one has no fallback: an exception from building the master
     * key or the encrypted file reaches whichever cloud method touches it first.
     */
    internal val cloudPreferences: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "vitabridge_cloud_secrets",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Reads as an empty string when nothing is stored. Writes are trimmed and applied
     * asynchronously through the KTX edit helper, not committed synchronously.
     */
    var bearerToken: String
        get() = preferences.getString(KEY_BEARER, "").orEmpty()
        set(value) {
            preferences.edit { putString(KEY_BEARER, value.trim()) }
        }

    var hmacSecret: String
        get() = preferences.getString(KEY_HMAC, "").orEmpty()
        set(value) {
            preferences.edit { putString(KEY_HMAC, value.trim()) }
        }

    /**
     * Returns null unless server, account id, access token and refresh token are all stored as
     * strings. The remaining fields are optional or defaulted, so a partly written session reads
     * back as either complete or absent.
     */
    fun cloudV1Session(): CloudV1Session? {
        val prefs = cloudPreferences.all
        val server = prefs[KEY_CLOUD_V1_SERVER] as? String ?: return null
        val accountId = prefs[KEY_CLOUD_V1_ACCOUNT_ID] as? String ?: return null
        val accessToken = prefs[KEY_CLOUD_V1_ACCESS_TOKEN] as? String ?: return null
        val refreshToken = prefs[KEY_CLOUD_V1_REFRESH_TOKEN] as? String ?: return null
        val emailMasked = prefs[KEY_CLOUD_V1_EMAIL_MASKED] as? String
        val emailFull = prefs[KEY_CLOUD_V1_EMAIL_FULL] as? String
        // A stored non-blank mode wins. Otherwise the mode is inferred: any non-blank email, full
        // or masked, gives "email", and none gives "anonymous".
        val authMode = (prefs[KEY_CLOUD_V1_AUTH_MODE] as? String)?.takeIf { it.isNotBlank() }
            ?: if (!emailFull.isNullOrBlank() || !emailMasked.isNullOrBlank()) "email" else "anonymous"
        return CloudV1Session(
            server = server,
            accountId = accountId,
            accessToken = accessToken,
            refreshToken = refreshToken,
            mcpToken = prefs[KEY_CLOUD_V1_MCP_TOKEN] as? String,
            mcpTokenPrefix = prefs[KEY_CLOUD_V1_MCP_PREFIX] as? String,
            mcpTokenLabel = (prefs[KEY_CLOUD_V1_MCP_LABEL] as? String)?.takeIf { it.isNotBlank() },
            recoveryCode = prefs[KEY_CLOUD_V1_RECOVERY_CODE] as? String,
            emailMasked = emailMasked,
            emailFull = emailFull,
            authMode = authMode,
            retentionDays = prefs[KEY_CLOUD_V1_RETENTION_DAYS] as? Int ?: 30,
            backfillRetentionDays = prefs[KEY_CLOUD_V1_BACKFILL_RETENTION_DAYS] as? Int ?: 7,
            encryptionEnabled = prefs[KEY_CLOUD_V1_ENCRYPTION_ENABLED] as? Boolean ?: false,
        )
    }

    /**
     * Builds the key list from the JSON vault and skips array items that are not objects or that
     * lack a non-blank prefix or token. A vault that is present but blank or unparsable yields an
     * empty list, because runCatching swallows the parse error.
     */
    fun listLocalMcpKeys(): List<LocalMcpKeyEntry> {
        val raw = cloudPreferences.getString(KEY_CLOUD_V1_MCP_KEY_VAULT, null)
        val fromVault = runCatching {
            if (raw.isNullOrBlank()) {
                emptyList<LocalMcpKeyEntry>()
            } else {
                val json = JSONArray(raw)
                buildList {
                    for (index in 0 until json.length()) {
                        val item = json.optJSONObject(index) ?: continue
                        val prefix = item.optString("prefix", "").trim()
                        val token = item.optString("token", "").trim()
                        if (prefix.isEmpty() || token.isEmpty()) continue
                        add(
                            LocalMcpKeyEntry(
                                id = if (item.has("id") && !item.isNull("id")) item.optInt("id") else null,
                                label = item.optString("label", "").trim(),
                                prefix = prefix,
                                token = token,
                            ),
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())

        // The single-key fallback is used only when the vault entry is absent. A stored vault that
        // decodes to nothing still returns the empty list.
        if (fromVault.isNotEmpty() || raw != null) return fromVault

        // No vault stored yet: fall back to the single key kept in the plain MCP entries.
        val fallbackToken = cloudPreferences.getString(KEY_CLOUD_V1_MCP_TOKEN, null)?.takeIf { it.isNotBlank() }
        val fallbackPrefix = cloudPreferences.getString(KEY_CLOUD_V1_MCP_PREFIX, null)?.takeIf { it.isNotBlank() }
        if (fallbackToken == null || fallbackPrefix == null) return emptyList()

        return listOf(
            LocalMcpKeyEntry(
                id = null,
                label = cloudPreferences.getString(KEY_CLOUD_V1_MCP_LABEL, null).orEmpty(),
                prefix = fallbackPrefix,
                token = fallbackToken,
            ),
        )
    }

    /**
     * Upserts a key and makes it the selected one. Any entry with the same non-null id or the same
     * prefix is dropped first, and the new entry is appended, so the newest key is always last.
     * Example: vault [A(id 1, "a"), B(id 2, "b")] saved with id 2 and prefix "c" becomes [A,
     * new(2, "c")].
     */
    fun saveLocalMcpKey(id: Int?, label: String, token: String, prefix: String) {
        val normalizedLabel = label.trim()
        val existing = listLocalMcpKeys().filterNot { entry ->
            (id != null && entry.id == id) || entry.prefix == prefix
        }
        val nextVault = existing + LocalMcpKeyEntry(
            id = id,
            label = normalizedLabel,
            prefix = prefix,
            token = token,
        )
        val edit = cloudPreferences.edit()
            .putString(KEY_CLOUD_V1_MCP_KEY_VAULT, encodeLocalMcpKeyVault(nextVault))
        edit.putString(KEY_CLOUD_V1_MCP_TOKEN, token)
        edit.putString(KEY_CLOUD_V1_MCP_PREFIX, prefix)
        if (normalizedLabel.isNotEmpty()) edit.putString(KEY_CLOUD_V1_MCP_LABEL, normalizedLabel) else edit.remove(KEY_CLOUD_V1_MCP_LABEL)
        // Throws IllegalStateException if the synchronous write fails, so callers learn that
        // neither the vault nor the selection changed.
        check(edit.commit()) { "Could not save local MCP key" }
    }

    /**
     * Makes the given entry the selected key and relabels matching vault items. An empty label
     * argument keeps the entry's own label. If no item matches, the vault is rewritten unchanged
     * but the selection still switches to the entry's token and prefix.
     */
    fun selectLocalMcpKey(entry: LocalMcpKeyEntry, label: String) {
        val selectedLabel = label.trim().ifEmpty { entry.label.trim() }
        val updatedVault = listLocalMcpKeys().map { item ->
            when {
                entry.id != null && item.id == entry.id -> item.copy(id = entry.id, label = selectedLabel)
                // When matched by prefix, the item keeps its own id unless the entry supplies one.
                // This lets a key first saved without an id pick one up.
                item.prefix == entry.prefix -> item.copy(id = entry.id ?: item.id, label = selectedLabel)
                else -> item
            }
        }
        val edit = cloudPreferences.edit()
            .putString(KEY_CLOUD_V1_MCP_KEY_VAULT, encodeLocalMcpKeyVault(updatedVault))
            .putString(KEY_CLOUD_V1_MCP_TOKEN, entry.token)
            .putString(KEY_CLOUD_V1_MCP_PREFIX, entry.prefix)
        if (selectedLabel.isNotEmpty()) edit.putString(KEY_CLOUD_V1_MCP_LABEL, selectedLabel) else edit.remove(KEY_CLOUD_V1_MCP_LABEL)
        check(edit.commit()) { "Could not select local MCP key" }
    }

    /**
     * Id match takes priority over prefix. The prefix is tried only when it is not blank, and only
     * by exact equality.
     */
    fun findLocalMcpKey(id: Int?, prefix: String): LocalMcpKeyEntry? {
        val entries = listLocalMcpKeys()
        return entries.firstOrNull { item -> id != null && item.id == id }
            ?: prefix.takeIf { it.isNotBlank() }?.let { exactPrefix -> entries.firstOrNull { item -> item.prefix == exactPrefix } }
    }

    /** The full key kept in the vault for [entry], or null when the vault no longer holds it. */
    fun revealLocalMcpKey(entry: LocalMcpKeyEntry): String? = findLocalMcpKey(entry.id, entry.prefix)?.token

    /**
     * Removes every vault entry whose id or prefix matches. The selected key changes only when the
     * selected prefix equals the given prefix; it then moves to the last remaining entry, usually
     * the most recently saved one, or is cleared when none remain.
     */
    fun removeLocalMcpKey(id: Int?, prefix: String) {
        val remainingVault = listLocalMcpKeys().filterNot { entry ->
            (id != null && entry.id == id) || entry.prefix == prefix
        }
        val prefs = cloudPreferences
        val currentPrefix = prefs.getString(KEY_CLOUD_V1_MCP_PREFIX, null)
        val edit = prefs.edit()
            .putString(KEY_CLOUD_V1_MCP_KEY_VAULT, encodeLocalMcpKeyVault(remainingVault))
        if (currentPrefix == prefix) {
            val replacement = remainingVault.lastOrNull()
            if (replacement != null) {
                edit.putString(KEY_CLOUD_V1_MCP_TOKEN, replacement.token)
                edit.putString(KEY_CLOUD_V1_MCP_PREFIX, replacement.prefix)
                if (replacement.label.isNotBlank()) edit.putString(KEY_CLOUD_V1_MCP_LABEL, replacement.label) else edit.remove(KEY_CLOUD_V1_MCP_LABEL)
            } else {
                edit.remove(KEY_CLOUD_V1_MCP_TOKEN)
                edit.remove(KEY_CLOUD_V1_MCP_PREFIX)
                edit.remove(KEY_CLOUD_V1_MCP_LABEL)
            }
        }
        edit.commit()
    }

    /**
     * Reconciles the local vault with the server's token list. Each local key is matched by id
     * first, then by prefix, and takes the server's id and label.
     */
    fun syncVaultMetadataFromServer(items: List<CloudMcpTokenItem>) {
        val byId = items.associateBy { it.id }
        val byPrefix = items.associateBy { it.tokenPrefix }
        // Local keys unknown to the server are dropped; the rest take the server's id and label.
        val synced = listLocalMcpKeys().mapNotNull { local ->
            val remote = local.id?.let(byId::get) ?: byPrefix[local.prefix] ?: return@mapNotNull null
            local.copy(id = remote.id, label = remote.label)
        }
        val selectedPrefix = cloudPreferences.getString(KEY_CLOUD_V1_MCP_PREFIX, null)
        // The previous selection is kept if its prefix survived the sync, otherwise the last
        // synced key is chosen. Example: local [X("p1"), Y("p2")] with "p1" selected and only "p2"
        // on the server leaves [Y] and selects Y.
        val selected = synced.firstOrNull { it.prefix == selectedPrefix }
            ?: synced.lastOrNull()

        val edit = cloudPreferences.edit()
            .putString(KEY_CLOUD_V1_MCP_KEY_VAULT, encodeLocalMcpKeyVault(synced))
        if (selected != null) {
            edit.putString(KEY_CLOUD_V1_MCP_TOKEN, selected.token)
            edit.putString(KEY_CLOUD_V1_MCP_PREFIX, selected.prefix)
            if (selected.label.isNotBlank()) edit.putString(KEY_CLOUD_V1_MCP_LABEL, selected.label) else edit.remove(KEY_CLOUD_V1_MCP_LABEL)
        } else {
            edit.remove(KEY_CLOUD_V1_MCP_TOKEN)
            edit.remove(KEY_CLOUD_V1_MCP_PREFIX)
            edit.remove(KEY_CLOUD_V1_MCP_LABEL)
        }
        edit.commit()
    }

    /**
     * Overwrites the whole session in one commit. Nullable MCP, recovery-code and masked-email
     * fields remove their stored entries when null, so nothing from an earlier session lingers.
     */
    fun saveCloudV1Session(session: CloudV1Session) {
        val edit = cloudPreferences.edit()
            .putString(KEY_CLOUD_V1_SERVER, session.server)
            .putString(KEY_CLOUD_V1_ACCOUNT_ID, session.accountId)
            .putString(KEY_CLOUD_V1_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_CLOUD_V1_REFRESH_TOKEN, session.refreshToken)
            .putInt(KEY_CLOUD_V1_RETENTION_DAYS, session.retentionDays)
            .putInt(KEY_CLOUD_V1_BACKFILL_RETENTION_DAYS, session.backfillRetentionDays)
            .putBoolean(KEY_CLOUD_V1_ENCRYPTION_ENABLED, session.encryptionEnabled)
        if (session.mcpToken != null) edit.putString(KEY_CLOUD_V1_MCP_TOKEN, session.mcpToken) else edit.remove(KEY_CLOUD_V1_MCP_TOKEN)
        if (session.mcpTokenPrefix != null) edit.putString(KEY_CLOUD_V1_MCP_PREFIX, session.mcpTokenPrefix) else edit.remove(KEY_CLOUD_V1_MCP_PREFIX)
        if (!session.mcpTokenLabel.isNullOrBlank()) edit.putString(KEY_CLOUD_V1_MCP_LABEL, session.mcpTokenLabel) else edit.remove(KEY_CLOUD_V1_MCP_LABEL)
        // The vault is reset to at most the session's own key, stored without an id, so any other
        // locally kept MCP keys are discarded on each session save.
        edit.putString(
            KEY_CLOUD_V1_MCP_KEY_VAULT,
            encodeLocalMcpKeyVault(
                if (!session.mcpToken.isNullOrBlank() && !session.mcpTokenPrefix.isNullOrBlank()) {
                    listOf(
                        LocalMcpKeyEntry(
                            id = null,
                            label = session.mcpTokenLabel.orEmpty(),
                            prefix = session.mcpTokenPrefix,
                            token = session.mcpToken,
                        ),
                    )
                } else {
                    emptyList()
                },
            ),
        )
        if (session.recoveryCode != null) edit.putString(KEY_CLOUD_V1_RECOVERY_CODE, session.recoveryCode) else edit.remove(KEY_CLOUD_V1_RECOVERY_CODE)
        if (session.emailMasked != null) edit.putString(KEY_CLOUD_V1_EMAIL_MASKED, session.emailMasked) else edit.remove(KEY_CLOUD_V1_EMAIL_MASKED)
        edit.putString(KEY_CLOUD_V1_EMAIL_FULL, session.emailFull)
        edit.putString(KEY_CLOUD_V1_AUTH_MODE, session.authMode)
        check(edit.commit()) { "Could not save cloud v1 session" }
    }

    /**
     * Removes every cloud key in one commit. This leaves cloudV1Session returning null and
     * listLocalMcpKeys returning an empty list, since both the vault and its fallback entries are
     * gone.
     */
    fun clearCloudV1Session() {
        check(cloudPreferences.edit()
            .remove(KEY_CLOUD_V1_SERVER)
            .remove(KEY_CLOUD_V1_ACCOUNT_ID)
            .remove(KEY_CLOUD_V1_ACCESS_TOKEN)
            .remove(KEY_CLOUD_V1_REFRESH_TOKEN)
            .remove(KEY_CLOUD_V1_MCP_TOKEN)
            .remove(KEY_CLOUD_V1_MCP_PREFIX)
            .remove(KEY_CLOUD_V1_MCP_LABEL)
            .remove(KEY_CLOUD_V1_MCP_KEY_VAULT)
            .remove(KEY_CLOUD_V1_RECOVERY_CODE)
            .remove(KEY_CLOUD_V1_EMAIL_MASKED)
            .remove(KEY_CLOUD_V1_EMAIL_FULL)
            .remove(KEY_CLOUD_V1_AUTH_MODE)
            .remove(KEY_CLOUD_V1_RETENTION_DAYS)
            .remove(KEY_CLOUD_V1_BACKFILL_RETENTION_DAYS)
            .remove(KEY_CLOUD_V1_ENCRYPTION_ENABLED)
            .commit()) { "Could not clear cloud v1 session" }
    }

    /**
     * These strings are the stored preference names; renaming one makes previously saved values
     * unreadable without any error.
     */
    private companion object {
        private const val KEY_BEARER = "webhook_bearer_token"
        private const val KEY_HMAC = "webhook_hmac_secret"
        private const val KEY_CLOUD_V1_SERVER = "v1_server"
        private const val KEY_CLOUD_V1_ACCOUNT_ID = "v1_account_id"
        private const val KEY_CLOUD_V1_ACCESS_TOKEN = "v1_access_token"
        private const val KEY_CLOUD_V1_REFRESH_TOKEN = "v1_refresh_token"
        private const val KEY_CLOUD_V1_MCP_TOKEN = "v1_mcp_token"
        private const val KEY_CLOUD_V1_MCP_PREFIX = "v1_mcp_prefix"
        private const val KEY_CLOUD_V1_MCP_LABEL = "v1_mcp_label"
        private const val KEY_CLOUD_V1_MCP_KEY_VAULT = "v1_mcp_key_vault"
        private const val KEY_CLOUD_V1_RECOVERY_CODE = "v1_recovery_code"
        private const val KEY_CLOUD_V1_EMAIL_MASKED = "v1_email_masked"
        private const val KEY_CLOUD_V1_EMAIL_FULL = "cloud_v1_email_full"
        private const val KEY_CLOUD_V1_AUTH_MODE = "v1_auth_mode"
        private const val KEY_CLOUD_V1_RETENTION_DAYS = "v1_retention_days"
        private const val KEY_CLOUD_V1_BACKFILL_RETENTION_DAYS = "v1_backfill_retention_days"
        private const val KEY_CLOUD_V1_ENCRYPTION_ENABLED = "v1_encryption_enabled"

        private val LOG = LoggerFactory.getLogger(VitaBridgeSecretStore::class.java)
    }
}

/**
 * Writes the vault in the form listLocalMcpKeys reads back: a JSON array of objects with label,
 * prefix, token and the id when there is one.
 */
internal fun encodeLocalMcpKeyVault(entries: List<LocalMcpKeyEntry>): String = JSONArray().apply {
    entries.forEach { entry ->
        put(org.json.JSONObject().put("label", entry.label).put("prefix", entry.prefix).put("token", entry.token).apply {
            entry.id?.let { put("id", it) }
        })
    }
}.toString()
