/*
 * The cards of the permissions page, in display order, each with its title.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import nodomain.freeyourgadget.vitabridge.R;

public enum PermissionGroup {
    CORE_CONNECTION(R.string.vb_permissions_group_core),
    BACKGROUND_KEEP_ALIVE(R.string.vb_permissions_group_background),
    NOTIFICATION_ALERTS(R.string.vb_permissions_group_alerts),
    OPTIONAL_OTHER(R.string.vb_permissions_group_other);

    public final int title;

    PermissionGroup(int title) {
        this.title = title;
    }
}
