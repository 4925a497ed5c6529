/*
 * Handles the redirect that ends an OAuth login: it first brings the preferences activity forward,
 * then resolves the service named by the callback URI's host through ExternalServiceRegistry and
 * hands it the URI, showing an error toast when the URI or service is missing. The activity always
 * finishes in onCreate, so it never stays on screen.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity;
import nodomain.freeyourgadget.gadgetbridge.activities.externalservices.OnlineFitnessTrackersPreferencesActivity;
import nodomain.freeyourgadget.vitabridge.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives OAuth login callbacks. The host of the callback URI names the service that completes
 * the login. The preferences activity is brought to the front and this activity finishes.
 */
public final class ExternalServiceOAuthCallbackActivity extends AbstractGBActivity {
    public static final Logger LOG = LoggerFactory.getLogger(ExternalServiceOAuthCallbackActivity.class);

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = new Intent(getApplicationContext(), OnlineFitnessTrackersPreferencesActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running preferences activity and removes anything
        // above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        final Uri callback = getIntent().getData();
        String hostString = null;
        if (callback != null) {
            hostString = callback.getHost();
        }
        ExternalService externalService = null;
        // A URI without a host leaves the service null, which falls into the unknown service
        // branch below.
        if (hostString != null) {
            externalService = ExternalServiceRegistry.byId(hostString);
        }

        if (callback == null) {
            LOG.error("No URI in the login callback");
            Toast.makeText(this, R.string.service_invalid_oauth_callback, Toast.LENGTH_SHORT).show();
        } else if (externalService == null) {
            LOG.error("Login callback for unknown service '{}'", callback.getHost());
            Toast.makeText(this, R.string.service_invalid_oauth_callback, Toast.LENGTH_SHORT).show();
        } else {
            LOG.info("Login callback for {}", externalService.getId());
            Toast.makeText(this, R.string.service_oauth_completing_login, Toast.LENGTH_SHORT).show();
            // The application context is passed because this activity finishes right after this
            // call.
            externalService.onLoginCallback(getApplicationContext(), callback);
        }
        finish();
    }
}
