/*
 * Immutable value describing one created token entry: a numeric id, a label, the token string and
 * its prefix, a creation timestamp string and three URL strings. equals compares every field, and
 * hashCode folds them in constructor order with multiplier 31. All seven String fields are
 * dereferenced directly, so each must be non-null for either method to work. toString writes every
 * field in the same constructor order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class CloudCreateMcpTokenResult {
    /**
     * Kept as a raw String; nothing here parses or checks it, so two values that name the same
     * instant in different text forms compare unequal.
     */
    public final String createdAt;
    public final int id;
    public final String label;
    public final String mcpToken;
    public final String mcpTokenPrefix;
    public final String mcpUrl;
    public final String restBaseUrl;
    public final String restGuideUrl;

    /**
     * The parameter order (id, label, token, prefix, createdAt, then the three URLs) differs from
     * the field declaration order; equals, hashCode and toString all follow the parameter order.
     */
    public CloudCreateMcpTokenResult(int id, String label, String mcpToken, String mcpTokenPrefix, String createdAt, String mcpUrl, String restBaseUrl, String restGuideUrl) {
        this.id = id;
        this.label = label;
        this.mcpToken = mcpToken;
        this.mcpTokenPrefix = mcpTokenPrefix;
        this.createdAt = createdAt;
        this.mcpUrl = mcpUrl;
        this.restBaseUrl = restBaseUrl;
        this.restGuideUrl = restGuideUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudCreateMcpTokenResult)) {
            return false;
        }
        CloudCreateMcpTokenResult cloudCreateMcpTokenResult = (CloudCreateMcpTokenResult) obj;
        // The int id is checked first, so objects with different ids short-circuit before any
        // String comparison runs.
        return this.id == cloudCreateMcpTokenResult.id && this.label.equals(cloudCreateMcpTokenResult.label) && this.mcpToken.equals(cloudCreateMcpTokenResult.mcpToken) && this.mcpTokenPrefix.equals(cloudCreateMcpTokenResult.mcpTokenPrefix) && this.createdAt.equals(cloudCreateMcpTokenResult.createdAt) && this.mcpUrl.equals(cloudCreateMcpTokenResult.mcpUrl) && this.restBaseUrl.equals(cloudCreateMcpTokenResult.restBaseUrl) && this.restGuideUrl.equals(cloudCreateMcpTokenResult.restGuideUrl);
    }

    @Override
    public final int hashCode() {
        // A nested form of the usual 31-multiplier fold: it starts from the id and ends with
        // restGuideUrl, multiplying the running total by 31 before adding each next field's hash.
        return this.restGuideUrl.hashCode() + ((this.restBaseUrl.hashCode() + ((this.mcpUrl.hashCode() + ((this.createdAt.hashCode() + ((this.mcpTokenPrefix.hashCode() + ((this.mcpToken.hashCode() + ((this.label.hashCode() + (Integer.hashCode(this.id) * 31)) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CloudCreateMcpTokenResult(id=");
        sb.append(this.id);
        sb.append(", label=");
        sb.append(this.label);
        sb.append(", mcpToken=");
        sb.append(this.mcpToken);
        sb.append(", mcpTokenPrefix=");
        sb.append(this.mcpTokenPrefix);
        sb.append(", createdAt=");
        sb.append(this.createdAt);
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
