/*
 * Acts as a filter predicate that returns true only for items that are NotificationAppListItem.App
 * rows, so items of any other type are dropped. It holds no state, so the single INSTANCE is
 * shared.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps;

import kotlin.jvm.functions.Function1;

public final class NotificationAppListAppRowFilter implements Function1 {
    public static final NotificationAppListAppRowFilter INSTANCE = new NotificationAppListAppRowFilter();

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return Boolean.valueOf(obj instanceof NotificationAppListItem.App);
    }
}
