/*
 * Maps one package name to a row of the notification app list, or to null when the package is left
 * out. It joins the installed-app map f$0 with the saved config map f$1 and matches the search
 * text f$2. It keeps only packages in the set f$3. The send state is resolved from the config,
 * with the default action of f$4 as fallback.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig;
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRules;

public final /* synthetic */ class NotificationAppListRowMapper implements Function1 {
    public final /* synthetic */ LinkedHashMap f$0;
    public final /* synthetic */ Map f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ HashSet f$3;
    public final /* synthetic */ NotificationAppListItem.Defaults f$4;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ Set f$7;

    public /* synthetic */ NotificationAppListRowMapper(LinkedHashMap linkedHashMap, Map map, String str, HashSet hashSet, NotificationAppListItem.Defaults notificationAppListItem$Defaults, NotificationAppListFilter notificationAppListFilter, boolean z, Set set) {
        this.f$0 = linkedHashMap;
        this.f$1 = map;
        this.f$2 = str;
        this.f$3 = hashSet;
        this.f$4 = notificationAppListItem$Defaults;
        this.f$6 = z;
        this.f$7 = set;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String str = (String) obj;
        str.getClass();
        InstalledApp installedApp = (InstalledApp) this.f$0.get(str);
        NotificationAppConfig notificationAppConfig = (NotificationAppConfig) this.f$1.get(str);
        // A package that is neither installed nor configured has nothing to show, so it yields
        // null.
        if (installedApp == null && notificationAppConfig == null) {
            return null;
        }
        String label = installedApp != null ? installedApp.getLabel() : null;
        // Apps that are not installed, or that have no label, use their package name as the label.
        if (label == null) {
            label = str;
        }
        String query = this.f$2;
        // An empty query matches every package; otherwise a case-insensitive substring of the
        // label or the package name matches. For example, query "SAGE" matches package
        // "com.example.messages".
        if (query.length() == 0 || StringsKt.contains(label, query, true) || StringsKt.contains(str, query, true)) {
            if (this.f$3.contains(str)) {
                // The installed flag is true exactly when f$0 holds the package. The last flag is
                // true only when f$6 is true and f$7 contains the package.
                return new NotificationAppListItem.App(str, label, installedApp != null, notificationAppConfig, NotificationAppRules.resolveState(notificationAppConfig != null ? notificationAppConfig.getSendState() : null, this.f$4.getDefaultAction()), this.f$6, this.f$6 && this.f$7.contains(str));
            }
        }
        return null;
    }
}
