/*
 * Shows a VitaBridgePermissionsView as a welcome page. A fresh view is created each time the
 * fragment's view is made, and the reference is dropped when that view is destroyed. Every resume
 * refreshes the view and resumes its permission queue with the view's activity, so permission
 * changes made outside the app show up when the user returns.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import nodomain.freeyourgadget.gadgetbridge.util.permissions.PermissionRequestQueue;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePermissionsView;

public class WelcomeFragmentPermissions extends Fragment {
    public VitaBridgePermissionsView vitaBridgePermissionsView;

    public WelcomeFragmentPermissions() {
        new ArrayList<>();
        new PermissionRequestQueue(false);
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        vitaBridgePermissionsView = new VitaBridgePermissionsView(requireActivity());
        return vitaBridgePermissionsView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared so the fragment holds no view after it is destroyed; onResume relies on resume
        // always following onCreateView.
        vitaBridgePermissionsView = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        vitaBridgePermissionsView.refresh();
        // Runs after refresh so the queue continues from the freshly read permission state.
        vitaBridgePermissionsView.getQueue().resume(vitaBridgePermissionsView.getActivity());
    }
}
