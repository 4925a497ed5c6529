/*
 * The cloud server's API-key endpoints used by the key manager: list the account's MCP keys and
 * revoke one. Requests go to the stored session's server; the list keeps the local key vault in
 * step with the server, and a revoked key leaves the vault too.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.vitabridge.R

class CloudV1Api(private val store: VitaBridgeSecretStore) {

    private fun client(): Pair<VitaBridgeCloudClient, CloudV1Session> {
        val session = store.cloudV1Session()
            ?: throw VitaBridgeCloudClient.ApiException(401, "not_signed_in", "Not signed in to VitaBridge cloud server", null)
        return VitaBridgeCloudClient(session.server) to session
    }

    /** The account's keys, newest last; local keys the server no longer knows are dropped. */
    suspend fun listMcpTokens(): CloudMcpTokenList = withContext(Dispatchers.IO) {
        val (client, session) = client()
        val json = client.executeWithAutoRefresh(store, session) { token -> client.executeJson("GET", "/v1/mcp/tokens", token) }!!
        val array = json.optJSONArray("tokens")
        val tokens = (0 until (array?.length() ?: 0)).map { index ->
            val item = array!!.getJSONObject(index)
            CloudMcpTokenItem(
                item.optInt("id", 0),
                item.optString("label", ""),
                item.optString("token_prefix", ""),
                item.optString("created_at", ""),
                VitaBridgeCloudClient.optNullableString("last_used_at", item),
            )
        }
        store.syncVaultMetadataFromServer(tokens)
        CloudMcpTokenList(
            tokens,
            json.optInt("active_count", tokens.size),
            json.optInt("max_tokens", 0),
            json.optString("mcp_url", "${client.server}/mcp"),
            json.optString("rest_base_url", "${client.server}/v1/health"),
            json.optString("rest_guide_url", "${client.server}/v1/health/guide"),
        )
    }

    suspend fun revokeMcpToken(apiToken: String, id: Int) = withContext(Dispatchers.IO) {
        val (client, _) = client()
        client.executeJson("DELETE", "/v1/mcp/tokens/$id", apiToken)
        store.removeLocalMcpKey(id, "")
    }

    companion object {
        /** A short text for an error of these calls, for a status line under the key list. */
        fun messageFromException(error: Throwable, context: Context): String = when (error) {
            is VitaBridgeCloudClient.ApiException -> error.detail.ifBlank { "HTTP ${error.httpCode} ${error.errorCode}" }
            is IOException -> context.getString(R.string.vb_cloud_sync_err_network_down)
            else -> error.message ?: error.toString()
        }
    }
}
