/*
 * Settings screen for one widget instance. It copies the identifying intent extras into the
 * arguments of a WidgetInstanceSettingsFragment and, when paused, passes the app widget id to
 * LauncherWidgetWorker.update.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2;

import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetWorker;

public final class WidgetInstanceSettingsActivity extends AbstractSettingsActivityV2
{
    @Override
    public final PreferenceFragmentCompat newFragment()
    {
        String widgetInstanceId = this.getIntent().getStringExtra("widget_instance_id");
        String widgetTypeId = this.getIntent().getStringExtra("widget_type_id");
        // Missing extras fall back to 6 columns and app widget id 0.
        int columns = this.getIntent().getIntExtra("widget_columns", 6);
        int appWidgetId = this.getIntent().getIntExtra("widget_app_widget_id", 0);
        WidgetInstanceSettingsFragment fragment = new WidgetInstanceSettingsFragment();
        Bundle arguments = new Bundle();
        // Null strings are stored as empty strings, so the fragment always gets a non-null value
        // for these keys.
        arguments.putString(
                "widget_instance_id",
                widgetInstanceId == null ? "" : widgetInstanceId
        );
        arguments.putString(
                "widget_type_id",
                widgetTypeId == null ? "" : widgetTypeId
        );
        arguments.putInt(
                "widget_columns",
                columns
        );
        arguments.putInt(
                "widget_app_widget_id",
                appWidgetId
        );
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onPause()
    {
        // 0 is the default for a missing extra, so the update runs only when an id was passed, and
        // it runs before super.onPause.
        if (this.getIntent().getIntExtra("widget_app_widget_id", 0) != 0)
        {
            LauncherWidgetWorker.update(this, new int[]{this.getIntent().getIntExtra("widget_app_widget_id", 0)});
        }

        super.onPause();
    }
}
