/*
 * Describes an external service as an interface whose implementors supply the identity, the login
 * state, setup and logout, while default methods derive preference keys from getId and build the
 * status text from isLoggedIn and serverUrl. Optional hooks for credential refresh, status
 * refresh, background work, login callbacks and settings screen creation do nothing, or report
 * success, unless overridden.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;


import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.activities.externalservices.ExternalServiceSettingsFragment;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * An external service Gadgetbridge can connect to: how the user logs in to it and which server
 * they are using. Services are looked up through {@link ExternalServiceRegistry}.
 */
public interface ExternalService {
    /**
     * Stable identifier. Used as the prefix of this service's preference keys and as the host of
     * its OAuth login callback.
     */
    String getId();

    /**
     * String resource with the service's display name.
     */
    @StringRes
    int getNameRes();

    AuthStyle getAuthStyle();

    /**
     * The preference key holding the server URL for this service.
     */
    default String getServerPrefKey() {
        // The key is the id with a fixed suffix, so an id of x gives x_server; two services with
        // the same id would share the key.
        return getId().concat("_server");
    }

    /**
     * The preference key holding the auto upload toggle for this service.
     */
    default String getAutoUploadPrefKey() {
        // Built the same way as the server key, so an id of x gives x_auto_upload_enabled.
        return getId().concat("_auto_upload_enabled");
    }

    /**
     * Whether the user is logged in to this service.
     */
    boolean isLoggedIn(Context context);

    /**
     * Refreshes the stored credentials and tells whether that succeeded. Succeeds by default.
     */
    default boolean refreshCredentials(final Context context) {
        // Returning true by default lets a service without refreshable credentials report success
        // without overriding this method.
        return true;
    }

    /**
     * Refreshes the status shown on the settings screen. Does nothing by default.
     */
    default void refreshStatus(final Context context, final Runnable onChange) {
    }

    /**
     * Schedules this service's background work. Does nothing by default.
     */
    default void scheduleBackgroundWork(final GBApplication application) {
    }

    /**
     * The server URL stored under {@link #getServerPrefKey()}, or null when none is set.
     */
    @Nullable
    default String serverUrl() {
        // Reads the key from the shared preferences given by GBApplication.getPrefs(), with null as
        // the default when the key is absent.
        return GBApplication.getPrefs().preferences.getString(getServerPrefKey(), null);
    }

    /**
     * Completes an OAuth login from the callback URI. Does nothing by default.
     */
    default void onLoginCallback(final Context context, final Uri callback) {
    }

    /**
     * Starts this service's setup from the given fragment.
     */
    void showSetup(final Fragment fragment);

    /**
     * Clears this service's stored credentials.
     */
    boolean logout(final Context context);

    /**
     * Called once the settings fragment has been created. Does nothing by default.
     */
    default void onSettingsScreenCreated(final ExternalServiceSettingsFragment fragment) {
    }

    /**
     * Summary of the login state, naming the server when one is set.
     */
    default String statusSummary(final Context context) {
        // The login check comes first, so a stored server URL is never shown while logged out.
        if (!isLoggedIn(context)) {
            return context.getString(R.string.service_not_logged_in);
        }
        // Read once into a local so the null check and the formatted message use the same value.
        @Nullable final String serverUrl = serverUrl();
        return serverUrl != null
                ? context.getString(R.string.service_logged_in_to, serverUrl)
                : context.getString(R.string.service_logged_in);
    }

}
