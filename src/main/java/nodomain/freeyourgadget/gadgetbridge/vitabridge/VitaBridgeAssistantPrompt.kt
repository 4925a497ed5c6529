/*
 * Builds the text that connects an AI assistant to the user's cloud data: a plain prompt with the
 * MCP, guide and REST addresses, an MCP client JSON config, or a REST-only prompt.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject

/**
 * trimEnd('/') removes any trailing slashes, so a server typed with a final slash still gives
 * base/mcp with a single slash. The UNIVERSAL and REST_ONLY templates fill their string resources
 * in the argument order shown.
 */
fun buildAssistantPrompt(context: Context?, template: AssistantPromptTemplate, server: String, token: String, recordLimit: Int): String {
    val base = server.trim().trimEnd('/')
    val mcp = "$base/mcp"
    val rest = "$base/v1/health"
    val guide = "$base/v1/health/guide"
    return when (template) {
        AssistantPromptTemplate.UNIVERSAL ->
            context!!.getString(R.string.vb_cloud_prompt_universal, mcp, guide, rest, token, recordLimit)
        // Builds a JSON config with one http server entry that sends the token as a Bearer
        // Authorization header, printed with an indent of 2.
        AssistantPromptTemplate.MCP_CONFIG ->
            JSONObject().put("mcpServers", JSONObject().put("vitabridge", JSONObject()
                .put("type", "http")
                .put("url", mcp)
                .put("headers", JSONObject().put("Authorization", "Bearer $token")))).toString(2)
        AssistantPromptTemplate.REST_ONLY ->
            context!!.getString(R.string.vb_cloud_prompt_rest_only, rest, guide, token)
    }
  }

/**
 * What buildAssistantPrompt writes: a plain prompt, an MCP client config or a REST-only prompt.
 * The MCP config uses no text resources, so it also renders without a context.
 */
enum class AssistantPromptTemplate {
    UNIVERSAL,
    MCP_CONFIG,
    REST_ONLY;

    fun render(server: String, token: String): String = buildAssistantPrompt(null, this, server, token, 0)
}

/** The prompt behind "copy connect" and the config behind "copy MCP" in the new-key dialog. */
val COPY_TEMPLATES = listOf(AssistantPromptTemplate.UNIVERSAL, AssistantPromptTemplate.MCP_CONFIG)
