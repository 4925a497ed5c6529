/*
 * Turns an app's package name and label into an integer rank for sorting, lower first. A static
 * initializer flattens three ordered package lists into one lowercased lookup map, giving each
 * entry its tier base plus its list index. priorityRank consults that map first and only then
 * applies substring and equality tests to the package name and label. Ranks are plain ints, so
 * callers compare them directly.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.builders.MapBuilder;
import kotlin.text.StringsKt;

/**
 * Ranks apps by package name and label. Lower rank = higher priority.
 *
 * <p>Tier order, from highest to lowest:</p>
 * <ol>
 *   <li>Chat / IM / SMS / phone</li>
 *   <li>Payment and banking</li>
 *   <li>Daily-life (food delivery / ride-hail / maps / e-commerce /
 *       parcels / travel / mail / calendar)</li>
 *   <li>Unknown — ranked 1000.</li>
 * </ol>
 *
 * <p>Package names are lowercased with {@link Locale#ROOT} so the lookup
 * does not depend on the device locale.</p>
 */
public abstract class VitaBridgeAppPrioritySorter {

    /** Chat / messaging / phone packages — highest tier. */
    private static final List<String> CHAT_PRIORITY_PACKAGES = CollectionsKt.listOf(new String[]{"com.tencent.mm", "com.tencent.mobileqq",
            "com.tencent.tim", "com.tencent.wework", "com.alibaba.android.rimet",
            "com.ss.android.lark", "com.larksuite.suite",
            "com.android.mms", "com.google.android.apps.messaging",
            "com.hihonor.mms", "com.huawei.message",
            "com.miui.mms", "com.samsung.android.messaging",
            "com.android.dialer", "com.google.android.dialer",
            "com.hihonor.contacts", "com.huawei.contacts",
            "org.telegram.messenger", "org.telegram.messenger.web",
            "com.whatsapp", "com.whatsapp.w4b",
            "com.xingin.xhs",
            "com.sina.weibo",
            "com.ss.android.ugc.aweme",
            "com.discord", "jp.naver.line.android",
            "com.Slack", "org.thoughtcrime.securesms", "com.zhihu.android",
            "tv.danmaku.bili"});

    /** Payment and banking packages — second tier. */
    public static final List<String> PAYMENT_PRIORITY_PACKAGES = CollectionsKt.listOf(new String[]{"com.eg.android.AlipayGphone",
            "com.unionpay",
            "cmb.pb", "com.cmbchina.ccd.pluto.cmbActivity",
            "com.icbc", "com.chinamworld.main",
            "com.android.bankabc",
            "com.chinamworld.bocmbci",
            "com.bankcomm.Bankcomm",
            "com.pingan.paces.ccms",
            "com.yitong.mbank.psbc",
            "com.spdbccc.app",
            "com.ecitic.bank.mobile",
            "com.cib.cibmb",
            "com.cebbank.mobile.cemb",
            "cn.com.cmbc.newmbank",
            "com.google.android.apps.walletnfcrel",
            "com.paypal.android.p2pmobile"});

    /** Daily-life packages — third tier. */
    public static final List<String> DAILY_LIFE_PRIORITY_PACKAGES = CollectionsKt.listOf(new String[]{"com.sankuai.meituan",
            "com.sankuai.meituan.takeoutnew",
            "me.ele",
            "com.sdu.didi.psnger",
            "com.autonavi.minimap",
            "com.baidu.BaiduMap",
            "com.taobao.taobao",
            "com.jingdong.app.mall",
            "com.xunmeng.pinduoduo",
            "com.cainiao.wireless",
            "com.sf.activity",
            "com.MobileTicket",
            "com.umetrip.android.msky.app",
            "ctrip.android.view",
            "com.tencent.androidqqmail",
            "com.netease.mail",
            "com.google.android.gm",
            "com.microsoft.office.outlook",
            "com.google.android.calendar",
            "com.android.calendar"});

    /** Starting ranks of the exact-match tiers; each entry adds its list index. */
    private static final int RANK_CHAT_BASE     = 0;
    /**
     * With 30 chat, 18 payment and 20 daily entries, exact ranks span 0–29, 100–117 and 200–219.
     * Each list must stay below its tier's keyword rank (45 entries for chat, 80 for the others)
     * so keyword hits never rank ahead of listed packages or spill into the next tier.
     */
    private static final int RANK_PAYMENT_BASE  = 100;
    private static final int RANK_DAILY_BASE    = 200;
    /** Keyword fallback ranks for packages not in the lists. */
    private static final int RANK_CHAT_MMS      = 45;
    private static final int RANK_CHAT_DIALER   = 46;
    private static final int RANK_PAYMENT_KEYWORD = 180;
    private static final int RANK_DAILY_KEYWORD   = 280;
    /**
     * Far above 280, so unmatched apps always sort last.
     */
    private static final int RANK_UNKNOWN       = 1000;

    /**
     * Read-only map from lowercased package name to rank. Within a tier,
     * the list position keeps the ordering.
     */
    public static final MapBuilder exactRankMap;

    static {
        MapBuilder builder = new MapBuilder();
        int chatIdx = 0;
        for (String pkg : CHAT_PRIORITY_PACKAGES) {
            // Keys are lowercased with the same locale that priorityRank uses, so a mixed-case
            // list entry matches its package name in any casing.
            String lowerPkg = pkg.toLowerCase(java.util.Locale.ROOT);
            lowerPkg.getClass();
            // A later put of the same lowercased key would replace this rank, so a package listed
            // in two tiers would take the later tier's rank.
            builder.put(lowerPkg, RANK_CHAT_BASE + chatIdx);
            chatIdx++;
        }
        int paymentIdx = 0;
        for (String pkg : PAYMENT_PRIORITY_PACKAGES) {
            String lowerPkg = pkg.toLowerCase(java.util.Locale.ROOT);
            lowerPkg.getClass();
            // For instance, the third payment entry gets 100 + 2 = 102.
            builder.put(lowerPkg, RANK_PAYMENT_BASE + paymentIdx);
            paymentIdx++;
        }
        int dailyIdx = 0;
        for (String pkg : DAILY_LIFE_PRIORITY_PACKAGES) {
            String lowerPkg = pkg.toLowerCase(java.util.Locale.ROOT);
            lowerPkg.getClass();
            builder.put(lowerPkg, RANK_DAILY_BASE + dailyIdx);
            dailyIdx++;
        }
        exactRankMap = (MapBuilder) builder.build();
    }

    /**
     * Resolve a {@code (pkg, label)} pair to a priority rank. Lower =
     * higher priority. Exact package matches come from
     * {@link #exactRankMap}; other packages fall through to a
     * contains-based keyword classifier on package name and label.
     */
    public static final int priorityRank(String pkg, String label) {
        // Dereferences label first, so a null label throws NullPointerException even when the
        // package would match exactly; pkg must also be non-null for toLowerCase.
        label.getClass();
        Locale locale = Locale.ROOT;
        String lowerPkg = pkg.toLowerCase(locale);
        lowerPkg.getClass();
        // An exact hit returns at once, so the label has no effect on listed packages.
        Integer exactHit = (Integer)exactRankMap.get(lowerPkg);
        if (exactHit != null) {
            return exactHit.intValue();
        }
        // Unknown package — fall back to keywords in package name and label.
        String lowerLabel = label.toLowerCase(locale);
        // Both strings are already lowercased, so the contains calls can pass ignoreCase=false and
        // still match the ASCII keywords in any casing.
        lowerLabel.getClass();
        // The checks run in a fixed order and the first match wins: messaging, then dialer, then
        // payment, then daily life. Package tests are substring matches, so any unlisted package
        // containing "mms" or "messaging" gets 45. The label tests here and in the next branch
        // require the whole lowercased label to equal the keyword.
        if (StringsKt.contains(lowerPkg, "mms", false) || StringsKt.contains(lowerPkg, "messaging", false) || lowerLabel.equals("\u4fe1\u606f") || lowerLabel.equals("\u77ed\u4fe1")) {
            return RANK_CHAT_MMS;
        }
        // Reached only when the messaging test failed, so a package containing both "messaging"
        // and "dialer" gets 45, not 46.
        if (StringsKt.contains(lowerPkg, "dialer", false) || StringsKt.contains(lowerPkg, "incallui", false) || lowerLabel.equals("\u7535\u8bdd")) {
            return RANK_CHAT_DIALER;
        }
        // The label keywords here and in the daily branch match anywhere in the label, unlike the
        // whole-label tests above; an unlisted package containing "bank" or "wallet" gets 180.
        if (StringsKt.contains(lowerLabel, "\u652f\u4ed8", false) || StringsKt.contains(lowerLabel, "\u94f6\u884c", false) || StringsKt.contains(lowerPkg, "bank", false) || StringsKt.contains(lowerPkg, "wallet", false)) {
            return RANK_PAYMENT_KEYWORD;
        }
        if (StringsKt.contains(lowerLabel, "\u5916\u5356", false) || StringsKt.contains(lowerLabel, "\u5feb\u9012", false) || StringsKt.contains(lowerLabel, "\u6253\u8f66", false) || StringsKt.contains(lowerLabel, "\u65e5\u5386", false) || StringsKt.contains(lowerLabel, "\u90ae\u4ef6", false) || StringsKt.contains(lowerLabel, "\u90ae\u7bb1", false)) {
            return RANK_DAILY_KEYWORD;
        }
        // For example, an unlisted package with no keyword in its name or label returns 1000.
        return RANK_UNKNOWN;
    }
}
