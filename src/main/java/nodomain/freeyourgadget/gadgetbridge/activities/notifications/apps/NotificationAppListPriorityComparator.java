/*
 * Orders app rows by the rank that priorityRank gives to each row's package name and label, in
 * ascending order, so a lower rank sorts earlier. Rows with equal rank compare as equal.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps;

import java.util.Comparator;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppPrioritySorter;

public final class NotificationAppListPriorityComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        NotificationAppListItem.App notificationAppListItem$App = (NotificationAppListItem.App) obj;
        Integer valueOf = Integer.valueOf(VitaBridgeAppPrioritySorter.priorityRank(notificationAppListItem$App.getPackageName(), notificationAppListItem$App.getLabel()));
        NotificationAppListItem.App notificationAppListItem$App2 = (NotificationAppListItem.App) obj2;
        return ((Comparable) valueOf).compareTo(Integer.valueOf(VitaBridgeAppPrioritySorter.priorityRank(notificationAppListItem$App2.getPackageName(), notificationAppListItem$App2.getLabel())));
    }
}
