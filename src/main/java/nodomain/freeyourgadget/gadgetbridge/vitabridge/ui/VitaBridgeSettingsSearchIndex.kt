/*
 * Holds a fixed bilingual catalogue of settings entries and ranks them against free-text queries.
 * Each Entry constant bundles a localization key, an Area, a Destination, Chinese and English
 * titles and subtitles, and keywords. search normalizes the query, scores every entry with score,
 * drops entries scoring zero and wraps the rest in SearchMatch. Everything is immutable, so the
 * object keeps no state between calls and can be called in any order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import java.util.Locale

/**
 * Search entries for VitaBridge settings. Keywords include Chinese terms and
 * English equivalents.
 */
internal object VitaBridgeSettingsSearchIndex {

    /**
     * Tells the caller which kind of row or page an entry leads to; it does not affect scoring.
     */
    enum class Destination {
        SETTINGS_ROW,
        NOTIFICATION_ROW,
        ADVANCED_ROW,
        PAGE,
    }

    /**
     * Section labels in both languages; score normalizes them, so a query naming a section, such
     * as "weather", scores every entry in it.
     */
    enum class Area(
        val zh: String,
        val en: String,
    ) {
        PROFILE("个人资料", "Profile"),
        NOTIFICATIONS("通知转发", "Notification forwarding"),
        HEALTH("健康数据", "Health data"),
        CONNECTION("设备连接", "Device connection"),
        PREFERENCES("应用偏好", "App preferences"),
        WEATHER("天气", "Weather"),
        ADVANCED("高级设置", "Advanced settings"),
        HELP("关于与帮助", "About & help"),
    }

    /**
     * Each constant's keywords list is normalized again on every score call, so new keywords may
     * use any case or punctuation, such as "Heart-Rate", and still match.
     */
    enum class Entry(
        val key: String,
        val area: Area,
        val destination: Destination,
        val zhTitle: String,
        val enTitle: String,
        val keywords: List<String>,
        val zhSubtitle: String,
        val enSubtitle: String,
    ) {
        AVATAR(
            key = VitaBridgeSettingsLocalization.KEY_AVATAR,
            area = Area.PROFILE,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "头像与昵称",
            enTitle = "Avatar and nickname",
            keywords = listOf("profile", "avatar", "nickname", "name", "display name", "他的画像", "个人资料", "昵称", "名字", "照片"),
            zhSubtitle = "设备上的本地资料，用于界面显示。",
            enSubtitle = "Local profile shown in the device UI.",
        ),
        AVATAR_EDIT(
            key = VitaBridgeSettingsLocalization.KEY_AVATAR_EDIT,
            area = Area.PROFILE,
            destination = Destination.PAGE,
            zhTitle = "编辑头像",
            enTitle = "Edit avatar",
            keywords = listOf("edit avatar", "profile photo", "avatar editor", "pick image", "编辑头像", "头像编辑", "选择图片"),
            zhSubtitle = "裁剪、旋转并压缩头像。",
            enSubtitle = "Crop, rotate, and compress an avatar image.",
        ),
        HEARTRATE_SYNC(
            key = VitaBridgeSettingsLocalization.KEY_HEARTRATE_SYNC,
            area = Area.HEALTH,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "心率同步",
            enTitle = "Heart-rate sync",
            keywords = listOf("nightly heart rate", "automatic sync", "sync heart rate", "heart rate history", "心率自动同步", "同步心率", "表盘心率", "平台心率"),
            zhSubtitle = "心率同步在表盘上显示为“平台心率”。",
            enSubtitle = "Heart-rate sync appears as “Platform heart rate” on the dial.",
        ),
        SLEEP_SYNC(
            key = VitaBridgeSettingsLocalization.KEY_SLEEP_SYNC,
            area = Area.HEALTH,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "睡眠同步",
            enTitle = "Sleep sync",
            keywords = listOf("sleep score", "sleep fragments", "sleep phases", "新版睡眠详情页", "睡眠详情", "深睡", "浅睡", "清醒"),
            zhSubtitle = "睡眠同步会显示分段和手表侧分析结果。",
            enSubtitle = "Sleep sync displays fragments and watch-side sleep analysis.",
        ),
        REALTIME_HR(
            key = VitaBridgeSettingsLocalization.KEY_REALTIME_HR,
            area = Area.HEALTH,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "实时心率刷新",
            enTitle = "Live heart-rate refresh",
            keywords = listOf("real time heart rate", "live heart rate", "30 seconds", "5 minutes", "实时心率", "心率刷新", "秒", "分钟"),
            zhSubtitle = "仅在厂商测量工作流支持时生效。",
            enSubtitle = "Available only when the vendor measurement workflow supports it.",
        ),
        NOTIFICATION(
            key = VitaBridgeSettingsLocalization.KEY_NOTIFICATION,
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "通知镜像",
            enTitle = "Notification mirror",
            keywords = listOf("notification forwarding", "battery notice", "low battery", "notice", "验证码", "低电量自动播报", "播报", "通知"),
            zhSubtitle = "验证码联系人、应用规则和通知免打扰。",
            enSubtitle = "Verification-code contacts, app rules, and notification quiet hours.",
        ),
        CUSTOM_ACTIVITY(
            key = VitaBridgeSettingsLocalization.KEY_CUSTOM_ACTIVITY,
            area = Area.PREFERENCES,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "运动界面管理",
            enTitle = "Workout-screen management",
            keywords = listOf("custom activity mode", "custom active mode", "workout mode", "training", "vendor workout mode", "定制运动模式", "运动模式", "训练模式"),
            zhSubtitle = "需要支持手表上的定制运动界面。",
            enSubtitle = "Requires a custom workout screen on the watch.",
        ),
        WEATHER_ENABLE(
            key = VitaBridgeSettingsLocalization.KEY_WEATHER_ENABLE,
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "天气推送",
            enTitle = "Weather push",
            keywords = listOf("push current weather data", "automatic weather push sync", "weather sync", "current weather", "weather cache", "实时天气数据", "自动推送手表", "当前天气", "天气缓存"),
            zhSubtitle = "手表天气需要地点和天气缓存。",
            enSubtitle = "Watch weather requires a location and cached weather data.",
        ),
        WEATHER_HISTORY(
            key = VitaBridgeSettingsLocalization.KEY_WEATHER_HISTORY,
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "历史天气与预警",
            enTitle = "Historical weather and alerts",
            keywords = listOf("sync historical weather data", "sync weather alerts", "notify weather alerts", "historical weather", "weather alerts", "历史天气", "天气预警", "预警提醒"),
            zhSubtitle = "需要开启天气推送和设备支持。",
            enSubtitle = "Requires weather push and watchface support.",
        ),
        CITIES(
            key = VitaBridgeSettingsLocalization.KEY_CITIES,
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "城市列表",
            enTitle = "City list",
            keywords = listOf("city list", "world clock", "cities", "time zone", "城市列表", "世界时钟", "城市", "时区"),
            zhSubtitle = "按已添加顺序同步；部分手表仅显示首个。",
            enSubtitle = "Syncs in the added order; some watches show only the first city.",
        ),
        SETTINGS_ADVANCED(
            key = VitaBridgeSettingsLocalization.KEY_SETTINGS_ADVANCED,
            area = Area.ADVANCED,
            destination = Destination.ADVANCED_ROW,
            zhTitle = "更多高级功能敬请期待",
            enTitle = "More advanced features coming soon",
            keywords = listOf("more advanced features coming soon", "new features", "development", "upcoming", "roadmap", "advanced settings", "future", "高级功能", "开发中", "更多功能", "高级设置", "敬请期待"),
            zhSubtitle = "更多功能仍在开发中，将在后续版本中加入。",
            enSubtitle = "More features are in development and will arrive in future releases.",
        ),
        ADVANCED_FIND_PHONE(
            key = VitaBridgeSettingsLocalization.KEY_ADVANCED_FIND_PHONE,
            area = Area.ADVANCED,
            destination = Destination.ADVANCED_ROW,
            zhTitle = "查找手机",
            enTitle = "Find phone",
            keywords = listOf("find my phone", "find phone", "locate phone", "locate my phone", "phone ringtone", "locate hashtag", "locate hashtag duration", "survival alarm", "survival alarm ringtone", "查找手机", "定位手机", "手机铃声", "标签定位", "标签定位时长", "生存闹钟", "生存闹钟铃声"),
            zhSubtitle = "设置手机响铃时长、标签定位时长和生存闹钟铃声。",
            enSubtitle = "Set the phone ringing duration, locate-tag duration, and survival-alarm ringtone.",
        ),
        PERMISSIONS_OVERVIEW(
            key = VitaBridgeSettingsLocalization.KEY_PERMISSIONS_OVERVIEW,
            area = Area.HELP,
            destination = Destination.PAGE,
            zhTitle = "权限概览",
            enTitle = "Permissions overview",
            keywords = listOf("permissions overview", "missing permissions", "permissions", "bluetooth background calendar phone notifications location storage", "permission", "权限概览", "缺失权限", "权限"),
            zhSubtitle = "蓝牙、后台、通知、定位、存储和呼叫支持。",
            enSubtitle = "Bluetooth, background, notifications, location, storage, and call support.",
        );

        /**
         * The default reads the JVM locale on each call: only a language code starting with "en"
         * selects English, and every other locale gets the Chinese text.
         */
        fun title(useEnglish: Boolean = Locale.getDefault().language.startsWith("en")): String =
            if (useEnglish) enTitle else zhTitle

        fun subtitle(useEnglish: Boolean = Locale.getDefault().language.startsWith("en")): String =
            if (useEnglish) enSubtitle else zhSubtitle

        /**
         * Exposed so score can match section names without reaching into Area directly.
         */
        val areaZh: String get() = area.zh
        val areaEn: String get() = area.en
    }

    /**
     * query holds the caller's trimmed input, not the normalized form used for scoring.
     */
    data class SearchMatch(
        val entry: Entry,
        val query: String,
        val matchedText: String,
    )

    /**
     * Matches one or more consecutive characters that are neither Unicode letters nor digits, so
     * CJK text survives and only punctuation, spaces and symbols collapse.
     */
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Compares against the enum constant name, such as "AVATAR", not the key property; an unknown
     * name yields null.
     */
    fun find(key: String): Entry? = Entry.entries.firstOrNull { it.name == key }

    /**
     * Lowercases with Locale.ROOT so results do not depend on the device locale, then turns
     * separator runs into single spaces. For example, "Heart-rate sync" becomes "heart rate sync"
     * and "About & help" becomes "about help".
     */
    fun normalize(value: String): String =
        value.lowercase(Locale.ROOT).replace(separators, " ").trim()

    /**
     * normalize has already collapsed separator runs, so the filter only drops the single empty
     * string produced by input that normalizes to nothing.
     */
    private fun tokens(value: String): List<String> =
        normalize(value).split(' ').filter { it.isNotBlank() }

    /**
     * Returns an empty list for blank or punctuation-only input; otherwise every entry scoring
     * above zero becomes one SearchMatch.
     */
    fun search(query: String): List<SearchMatch> {
        val normalizedQuery = normalize(query)
        // Needed because an empty string is contained in, and is a prefix of, every string, so
        // without this return every entry would score and match.
        if (normalizedQuery.isEmpty()) return emptyList()
        val queryTokens = tokens(query)
        // sortedBy is stable, so entries with equal scores keep their enum declaration order.
        return Entry.entries
            .map { entry -> entry to score(entry, normalizedQuery, queryTokens) }
            .filter { (_, score) -> score > 0 }
            .sortedBy { (_, score) -> score }
            .map { (entry, _) ->
                SearchMatch(
                    entry = entry,
                    query = query.trim(),
                    matchedText = bestMatchedText(entry),
                )
            }
    }

    /**
     * Returns the entry's first non-blank keyword, falling back to the Chinese title and then to
     * the English title.
     */
    private fun bestMatchedText(entry: Entry): String {
        val query = entry.keywords
            .firstOrNull { it.isNotBlank() }
            ?: entry.zhTitle.ifBlank { entry.enTitle }
        return query.trim()
    }

    /**
     * Adds fixed weights for whole-query matches against titles, keywords, subtitles and area
     * names, then smaller weights per token. Tracing "sleep" on SLEEP_SYNC: title prefix 120 and
     * contains 90; three "sleep …" keywords each give prefix 100 plus contains 70, for 510;
     * English subtitle 45; token "sleep" in title 50 and in subtitle 25; total 840.
     */
    private fun score(entry: Entry, normalizedQuery: String, queryTokens: List<String>): Int {
        var score = 0
        val zhTitle = normalize(entry.zhTitle)
        val enTitle = normalize(entry.enTitle)
        val zhSubtitle = normalize(entry.zhSubtitle)
        val enSubtitle = normalize(entry.enSubtitle)
        val zhArea = normalize(entry.areaZh)
        val enArea = normalize(entry.areaEn)
        // Normalized the same way as the query so equality and substring tests compare like with
        // like.
        val keywords = entry.keywords.map(::normalize)

        // when takes only the first matching branch, so if both titles normalized to the same text
        // the 160 bonus would be added once.
        when (normalizedQuery) {
            zhTitle -> score += 160
            enTitle -> score += 160
        }
        if (zhTitle.startsWith(normalizedQuery)) score += 120
        if (enTitle.startsWith(normalizedQuery)) score += 120
        if (normalizedQuery in zhTitle) score += 90
        if (normalizedQuery in enTitle) score += 90
        // Each keyword is tested in both directions, so a longer query such as "sync heart rate
        // now" still scores against the keyword "sync heart rate" through prefix and containment.
        keywords.forEach { keyword ->
            if (keyword == normalizedQuery) score += 140
            if (keyword.startsWith(normalizedQuery) || normalizedQuery.startsWith(keyword)) score += 100
            if (normalizedQuery in keyword || keyword in normalizedQuery) score += 70
        }
        if (normalizedQuery in zhSubtitle) score += 45
        if (normalizedQuery in enSubtitle) score += 45
        if (normalizedQuery in zhArea) score += 50
        if (normalizedQuery in enArea) score += 50

        // Tokens reward multi-word queries whose words appear separately; a single-word query is
        // counted again here on top of the whole-query checks.
        queryTokens.forEach { token ->
            if (token.length < 2) return@forEach
            if (token == zhTitle || token == enTitle) score += 95
            // This is exact list membership, not substring: "heart" does not equal any whole
            // keyword and scores nothing here, though it scores in the substring checks below.
            if (token in keywords) score += 75
            if (token in zhTitle || token in enTitle) score += 50
            if (token in zhSubtitle || token in enSubtitle) score += 25
            if (token in zhArea || token in enArea) score += 32
        }

        return score
    }
}

/** The title of [entry] in the language of this context's resources, English or Chinese. */
internal fun Context.settingsTitle(entry: VitaBridgeSettingsSearchIndex.Entry): String =
    entry.title(resources.configuration.locales[0].language.startsWith("en"))
