/*
 * Acts as the save callback of the filter entry dialog. It takes the entered text and trims
 * surrounding whitespace unless the syntax is regex. It then asks NotificationAppEditor.update to
 * change the config of package f$1 with an update built from index f$2 and the text, and returns
 * true.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig;

public final /* synthetic */ class NotificationAppFilterEntrySave implements Function1 {
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$0;
    public final /* synthetic */ int f$2;

    public /* synthetic */ NotificationAppFilterEntrySave(int i, String str, boolean z) {
        this.f$0 = z;
        this.f$1 = str;
        this.f$2 = i;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String str = (String) obj;
        str.getClass();
        boolean z = this.f$0;
        // Regex text is kept as typed because spaces are literal in a pattern. For example, " a "
        // stays " a " for regex but becomes "a" for other syntaxes.
        if (!z) {
            str = StringsKt.trim(str).toString();
        }
        final String entry = str;
        Function1<NotificationAppConfig, NotificationAppConfig> entryUpdate = config -> NotificationAppEditor.setFilterEntry(config, this.f$2, entry);
        Function0<Unit> onSave = () -> Unit.INSTANCE;
        NotificationAppEditor.update(this.f$1, onSave, entryUpdate);
        return Boolean.TRUE;
    }
}
