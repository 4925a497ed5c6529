/*
 * The branch of SearchActivityAction that opens the app's full preference search, which needs
 * SettingsActivity; it goes back into SearchActivityAction.invoke when that screen builds, and this
 * file stays out of the build until then.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent

import nodomain.freeyourgadget.gadgetbridge.activities.SettingsActivity

// SearchActivityAction.invoke, branch of `when (kind.toInt())`:
            0 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        SettingsActivity::class.java,
                    ).putExtra("vitabridge_open_search", true),
                )
            }
