package nodomain.freeyourgadget.gadgetbridge.activities.debug;

/** The companion of {@link DashboardDebugFragment}; it holds nothing. */
public final class DashboardDebugFragment$Companion {
}
