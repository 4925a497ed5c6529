/*
 * The drag-handle bodies of ControlCenterv2TouchListener whose owners are parts of another program
 * that no job here runs (device card items with the alarm list adapter, the workout template step
 * editor with the time zone picker adapter). Kept out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import androidx.recyclerview.widget.ItemTouchHelper
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceCardItemsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates.WorkoutTemplateEditActivity
import nodomain.freeyourgadget.gadgetbridge.adapter.GBAlarmListAdapter
import nodomain.freeyourgadget.gadgetbridge.adapter.TimeZonePickerAdapter

      2 -> {
        val adapter = first as GBAlarmListAdapter
        val holder = second as DeviceCardItemsActivity.ItemAdapter.ViewHolder
        // The drag starts on the first touch of the handle, with no long press needed. If the
        // touch helper is null, nothing happens.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
          val touchHelper = adapter.mContext as ItemTouchHelper?
          touchHelper?.startDrag(holder)
        }
        false
      }

      4 -> {
        val adapter = first as TimeZonePickerAdapter
        val holder = second as WorkoutTemplateEditActivity.StepAdapter.ViewHolder
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
          val touchHelper = adapter.visibleEntries as ItemTouchHelper?
          touchHelper?.startDrag(holder)
        }
        false
      }

