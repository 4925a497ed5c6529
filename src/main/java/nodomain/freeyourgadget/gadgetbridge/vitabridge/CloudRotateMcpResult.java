/*
 * Immutable result holding a token string, its prefix and three URL strings, compared, hashed and
 * printed field by field. All five are Strings dereferenced without null checks, so none may be
 * null when equals or hashCode runs.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class CloudRotateMcpResult {
    public final String mcpToken;
    public final String mcpTokenPrefix;
    public final String mcpUrl;
    public final String restBaseUrl;
    public final String restGuideUrl;

    /**
     * Here the parameter order matches the field declaration order, with the token first and
     * restGuideUrl last.
     */
    public CloudRotateMcpResult(String mcpToken, String mcpTokenPrefix, String mcpUrl, String restBaseUrl, String restGuideUrl) {
        this.mcpToken = mcpToken;
        this.mcpTokenPrefix = mcpTokenPrefix;
        this.mcpUrl = mcpUrl;
        this.restBaseUrl = restBaseUrl;
        this.restGuideUrl = restGuideUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudRotateMcpResult)) {
            return false;
        }
        CloudRotateMcpResult cloudRotateMcpResult = (CloudRotateMcpResult) obj;
        // All five strings must match exactly, since String.equals is case-sensitive and compares
        // every character.
        return this.mcpToken.equals(cloudRotateMcpResult.mcpToken) && this.mcpTokenPrefix.equals(cloudRotateMcpResult.mcpTokenPrefix) && this.mcpUrl.equals(cloudRotateMcpResult.mcpUrl) && this.restBaseUrl.equals(cloudRotateMcpResult.restBaseUrl) && this.restGuideUrl.equals(cloudRotateMcpResult.restGuideUrl);
    }

    @Override
    public final int hashCode() {
        // A five-field fold with multiplier 31 over the String hash codes:
        // ((((token*31+prefix)*31+mcpUrl)*31+restBaseUrl)*31+restGuideUrl).
        return this.restGuideUrl.hashCode() + ((this.restBaseUrl.hashCode() + ((this.mcpUrl.hashCode() + ((this.mcpTokenPrefix.hashCode() + (this.mcpToken.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The text form lists the same five fields in constructor order, each as name=value.
        StringBuilder sb = new StringBuilder("CloudRotateMcpResult(mcpToken=");
        sb.append(this.mcpToken);
        sb.append(", mcpTokenPrefix=");
        sb.append(this.mcpTokenPrefix);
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
