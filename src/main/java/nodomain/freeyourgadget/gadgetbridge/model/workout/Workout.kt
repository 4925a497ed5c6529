/*
 * A stored workout: its summary row and the numbers of its summary data.
 */
package nodomain.freeyourgadget.gadgetbridge.model.workout

import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryData

class Workout(val summary: BaseActivitySummary, val data: ActivitySummaryData?)
