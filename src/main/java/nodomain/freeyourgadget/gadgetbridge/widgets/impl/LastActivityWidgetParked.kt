/*
 * The part of LastActivityWidget.onClick that opens the workout list of the larger program
 * (ActivitySummariesActivity after a device chooser), which this program does not have; it goes
 * back at the end of onClick, as the else of its device case, once that screen builds.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import nodomain.freeyourgadget.gadgetbridge.activities.ActivitySummariesActivity
import org.jsoup.select.NodeTraversor

// LastActivityWidget.onClick, the else of `if (workout != null && device != null)`:
        else
            NodeTraversor.chooseDevice(context, editor, this) { chosen: GBDevice ->
                context.startActivity(
                    Intent(context, ActivitySummariesActivity::class.java).putExtra("device", chosen))
            }
