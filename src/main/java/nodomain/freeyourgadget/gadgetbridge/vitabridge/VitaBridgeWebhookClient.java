/*
 * Holds the shared parts of an outbound JSON post: an OkHttp client with fixed timeouts, the JSON
 * media type for request bodies, and a clock that returns epoch seconds. No request is built or
 * sent by the code here.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for outbound JSON posts.
 */
public final class VitaBridgeWebhookClient {
    public static final Logger LOG = LoggerFactory.getLogger(VitaBridgeWebhookClient.class);

    public static final MediaType JSON_MEDIA_TYPE = MediaType.Companion.get("application/json; charset=utf-8");

    public final OkHttpClient httpClient;
    public final Function0<Long> nowSecondsProvider;

    public VitaBridgeWebhookClient() {
        // Connecting may take up to 15 seconds, and reading or writing up to 30 seconds each.
        // These limits apply to every call made through this client.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // Integer division truncates, so 12999 ms gives 12 seconds.
        this.nowSecondsProvider = () -> System.currentTimeMillis() / 1000L;
    }
}
