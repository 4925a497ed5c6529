/*
 * The views of a list screen with an add button: the list, its empty text and the button. The
 * filter entries screen of a notification app builds it over activity_notification_app_filter_entries.
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityInternetFirewallBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final FloatingActionButton fabAddDomain;
    @NonNull
    public final RecyclerView firewallRulesList;
    @NonNull
    public final TextView firewallRulesListEmpty;

    public ActivityInternetFirewallBinding(@NonNull RelativeLayout rootView, @NonNull FloatingActionButton fabAddDomain,
                                           @NonNull RecyclerView firewallRulesList, @NonNull TextView firewallRulesListEmpty) {
        this.rootView = rootView;
        this.fabAddDomain = fabAddDomain;
        this.firewallRulesList = firewallRulesList;
        this.firewallRulesListEmpty = firewallRulesListEmpty;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }
}
