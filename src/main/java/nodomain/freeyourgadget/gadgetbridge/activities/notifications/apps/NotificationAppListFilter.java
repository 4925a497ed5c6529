/*
 * Lists the choices for which apps a notification app list shows: all, allowed, blocked or
 * customized.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps;

public enum NotificationAppListFilter {
    ALL,
    ALLOWED,
    BLOCKED,
    CUSTOMIZED
}
