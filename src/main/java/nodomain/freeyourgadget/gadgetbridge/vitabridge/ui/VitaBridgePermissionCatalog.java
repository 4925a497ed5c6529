/*
 * Static helpers for arranging GBPermission values. groupOf buckets a permission into one of four
 * PermissionGroups by its enum ordinal. oneTapCorePermissions filters the fixed core request order
 * against a supplied list. Both depend only on the static coreRequestOrder list, built once when
 * the class loads.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission;

public abstract class VitaBridgePermissionCatalog {
    /**
     * Four core permissions in the order oneTapCorePermissions returns them.
     */
    public static final List coreRequestOrder;

    static {
        GBPermission bluetooth = GBPermission.BLUETOOTH;
        GBPermission gBPermission = GBPermission.GADGETBRIDGE_NOTIFICATIONS;
        GBPermission gBPermission2 = GBPermission.BATTERY_OPTIMIZATION;
        coreRequestOrder = CollectionsKt.listOf(new GBPermission[]{bluetooth, gBPermission, gBPermission2, GBPermission.NOTIFICATION_ACCESS});
    }

    public static PermissionGroup groupOf(GBPermission permission) {
        // Grouping is tied to ordinals 0 to 14, so reordering or inserting GBPermission constants
        // silently changes the groups. Any ordinal past 14 throws NoWhenBranchMatchedException.
        switch (permission.ordinal()) {
            case 0:
                return PermissionGroup.CORE_CONNECTION;
            case 1:
            case 2:
            case 3:
                return PermissionGroup.BACKGROUND_KEEP_ALIVE;
            case 4:
            case 5:
            case 6:
            case 7:
                return PermissionGroup.NOTIFICATION_ALERTS;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return PermissionGroup.OPTIONAL_OTHER;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The result follows coreRequestOrder, not the input order, and ignores non-core entries. Each
     * core permission appears at most once even if the input repeats it. For example,
     * [NOTIFICATION_ACCESS, BLUETOOTH] returns [BLUETOOTH, NOTIFICATION_ACCESS].
     */
    public static ArrayList<GBPermission> oneTapCorePermissions(List<GBPermission> granted) {
        ArrayList<GBPermission> arrayList = new ArrayList<>();
        Iterator iterator = VitaBridgePermissionCatalog.coreRequestOrder.iterator();
        while (iterator.hasNext()) {
            Object e = iterator.next();
            if (granted.contains((GBPermission) e)) {
                arrayList.add((GBPermission) e);
            }
        }
        return arrayList;
    }
}
