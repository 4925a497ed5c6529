/*
 * Immutable snapshot of a token listing: the token entries as a Kotlin ListBuilder, an active
 * count, a maximum and three URL strings, with value equality, hashing and a text form.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.util.List;

public final class CloudMcpTokenList {
    /**
     * activeCount is passed in separately rather than derived from tokens, so it need not equal
     * the list's size.
     */
    public final int activeCount;
    public final int maxTokens;
    public final String mcpUrl;
    public final String restBaseUrl;
    public final String restGuideUrl;
    /**
     * The constructor stores this by reference with no copy, so if a caller keeps changing the
     * same builder, equals and hashCode results here change with it.
     */
    public final List<CloudMcpTokenItem> tokens;

    public CloudMcpTokenList(List<CloudMcpTokenItem> tokens, int activeCount, int maxTokens, String mcpUrl, String restBaseUrl, String restGuideUrl) {
        this.tokens = tokens;
        this.activeCount = activeCount;
        this.maxTokens = maxTokens;
        this.mcpUrl = mcpUrl;
        this.restBaseUrl = restBaseUrl;
        this.restGuideUrl = restGuideUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudMcpTokenList)) {
            return false;
        }
        CloudMcpTokenList cloudMcpTokenList = (CloudMcpTokenList) obj;
        // tokens are compared first through the list's own equals, then the two counts with ==,
        // then the three URL strings.
        return this.tokens.equals(cloudMcpTokenList.tokens) && this.activeCount == cloudMcpTokenList.activeCount && this.maxTokens == cloudMcpTokenList.maxTokens && this.mcpUrl.equals(cloudMcpTokenList.mcpUrl) && this.restBaseUrl.equals(cloudMcpTokenList.restBaseUrl) && this.restGuideUrl.equals(cloudMcpTokenList.restGuideUrl);
    }

    @Override
    public final int hashCode() {
        // The fold order is tokens, activeCount, maxTokens, mcpUrl, restBaseUrl, restGuideUrl,
        // multiplying by 31 at each step.
        return this.restGuideUrl.hashCode() + ((this.restBaseUrl.hashCode() + ((this.mcpUrl.hashCode() + ((Integer.hashCode(this.maxTokens) + ((Integer.hashCode(this.activeCount) + (this.tokens.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CloudMcpTokenList(tokens=");
        sb.append(this.tokens);
        sb.append(", activeCount=");
        sb.append(this.activeCount);
        sb.append(", maxTokens=");
        sb.append(this.maxTokens);
        sb.append(", mcpUrl=");
        sb.append(this.mcpUrl);
        sb.append(", restBaseUrl=");
        sb.append(this.restBaseUrl);
        sb.append(", restGuideUrl=");
        sb.append(this.restGuideUrl);
        sb.append(")");
        return sb.toString();
    }
}
