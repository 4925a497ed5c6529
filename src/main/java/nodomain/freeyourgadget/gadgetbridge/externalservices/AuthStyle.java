/*
 * Lists the two ways a service can authenticate, each bundling the string resources for the title
 * and summary its settings entry shows.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices;

import androidx.annotation.StringRes;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * How a service authenticates its users, with the title and summary shown for it in the settings.
 */
public enum AuthStyle {
    LOGIN(R.string.pref_service_log_in_title, R.string.pref_service_log_in_summary),
    API_TOKEN(R.string.pref_service_api_token_title, R.string.pref_service_api_token_summary);

    @StringRes
    public final int titleRes;
    @StringRes
    public final int summaryRes;

    /**
     * Both arguments are string resource ids, kept as public final fields for direct reading.
     */
    AuthStyle(@StringRes final int titleRes, @StringRes final int summaryRes) {
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
    }
}
