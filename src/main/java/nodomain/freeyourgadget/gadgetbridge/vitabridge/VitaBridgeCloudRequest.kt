/*
 * Implements a function object that takes an auth token and, depending on classId, either sends an
 * ingest request through the cloud client for the stored name or asks the server to create an MCP
 * token and maps the JSON reply into a CloudCreateMcpTokenResult. The client, name and variant are
 * fixed at construction, and each invoke runs one request.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient.Companion.requireNonBlank
import org.json.JSONObject

class VitaBridgeCloudRequest(
    private val client: VitaBridgeCloudClient,
    private val name: String,
    private val classId: Byte,
) : (String) -> Any? {
    // Variants 0-2 ingest through the cloud client; any other variant creates an MCP token.
    override fun invoke(token: String): Any? =
        when (classId) {
            0.toByte() -> client.ingest(token, name)
            1.toByte() -> client.ingest(token, name)
            2.toByte() -> client.ingest(token, name)
            else -> {
                val server = client.server
                // Blank names fall back to "Agent" and long ones are cut, so a 100-character name
                // sends only its first 80 characters.
                val tokenLabel = name.trim().ifEmpty { "Agent" }.take(80)
                val body = JSONObject().put("label", tokenLabel).toString()
                val response = client.executeJson(
                    "POST",
                    "/v1/mcp/tokens",
                    token,
                    body,
                )
                CloudCreateMcpTokenResult(
                    response.getInt("id"),
                    response.optString("label", tokenLabel).ifBlank { tokenLabel },
                    requireNonBlank("mcp_token", response),
                    requireNonBlank("mcp_token_prefix", response),
                    response.optString("created_at", ""),
                    response.optString("mcp_url", "$server/mcp"),
                    response.optString("rest_base_url", "$server/v1/health"),
                    response.optString("rest_guide_url", "$server/v1/health/guide"),
                )
            }
        }
}
