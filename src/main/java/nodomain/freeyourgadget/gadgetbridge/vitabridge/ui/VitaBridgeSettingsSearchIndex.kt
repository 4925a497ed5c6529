/*
 * Holds a fixed bilingual catalogue of settings entries and ranks them against free-text queries.
 * Each Entry constant bundles a localization key, an Area, a Destination, Chinese and English
 * titles and subtitles, and keywords. search normalizes the query, scores every entry with score,
 * drops entries scoring zero and wraps the rest in SearchMatch. Everything is immutable, so the
 * object keeps no state between calls and can be called in any order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent

import nodomain.freeyourgadget.gadgetbridge.activities.AboutUserPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Area
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry

import java.util.Locale

/**
 * Search entries for VitaBridge settings. Keywords include Chinese terms and
 * English equivalents.
 */
object VitaBridgeSettingsSearchIndex {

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
        PROFILE(
            key = "profile",
            area = Area.PROFILE,
            destination = Destination.PAGE,
            zhTitle = "关于你",
            enTitle = "About you",
            keywords = listOf("profile", "height", "weight", "birthday", "gender", "goal", "个人资料", "身高", "体重", "生日", "目标"),
            zhSubtitle = "身高、体重、生日和每日目标。",
            enSubtitle = "Height, weight, birthday and daily goals.",
        ),
        NOTIFICATIONS(
            key = "notifications",
            area = Area.NOTIFICATIONS,
            destination = Destination.PAGE,
            zhTitle = "通知转发",
            enTitle = "Notification forwarding",
            keywords = listOf("notifications", "forward", "listener", "通知", "转发"),
            zhSubtitle = "把手机通知转发到手表。",
            enSubtitle = "Forward phone notifications to the watch.",
        ),
        FORWARDED_APPS(
            key = "forwarded_apps",
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "转发的应用",
            enTitle = "Forwarded apps",
            keywords = listOf("apps", "app list", "per app", "应用", "应用列表"),
            zhSubtitle = "选择哪些应用的通知会转发。",
            enSubtitle = "Choose which apps' notifications are forwarded.",
        ),
        SCREEN_ON(
            key = "screen_on",
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "屏幕亮起时也转发",
            enTitle = "Forward while screen is on",
            keywords = listOf("screen on", "screen", "屏幕", "亮屏"),
            zhSubtitle = "手机正在使用时也转发通知。",
            enSubtitle = "Forward notifications while the phone is in use.",
        ),
        CALLS(
            key = "calls",
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "来电提醒",
            enTitle = "Incoming calls",
            keywords = listOf("calls", "phone call", "ringing", "来电", "电话"),
            zhSubtitle = "来电时提醒手表。",
            enSubtitle = "Alert the watch about incoming calls.",
        ),
        VOIP(
            key = "voip",
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "网络通话",
            enTitle = "VoIP calls",
            keywords = listOf("voip", "internet call", "wechat call", "网络通话", "语音通话"),
            zhSubtitle = "把应用内通话也当作来电。",
            enSubtitle = "Treat calls in apps as incoming calls.",
        ),
        PUSH_HOURS(
            key = "push_hours",
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "转发时段",
            enTitle = "Forwarding hours",
            keywords = listOf("hours", "schedule", "quiet", "do not disturb", "时段", "免打扰"),
            zhSubtitle = "只在设定的时段内转发。",
            enSubtitle = "Forward only between the set hours.",
        ),
        NOTIFICATION_RULES(
            key = "notification_rules",
            area = Area.NOTIFICATIONS,
            destination = Destination.NOTIFICATION_ROW,
            zhTitle = "通知规则",
            enTitle = "Notification rules",
            keywords = listOf("rules", "filter", "block", "规则", "过滤"),
            zhSubtitle = "按内容过滤或屏蔽通知。",
            enSubtitle = "Filter or block notifications by content.",
        ),
        HEALTH_CONNECT(
            key = "health_connect",
            area = Area.HEALTH,
            destination = Destination.PAGE,
            zhTitle = "Health Connect",
            enTitle = "Health Connect",
            keywords = listOf("health connect", "health", "export", "健康", "导出"),
            zhSubtitle = "把设备数据写入 Health Connect。",
            enSubtitle = "Write device data to Health Connect.",
        ),
        OUTLETS(
            key = "outlets",
            area = Area.HEALTH,
            destination = Destination.PAGE,
            zhTitle = "数据出口",
            enTitle = "Data outlets",
            keywords = listOf("outlets", "webhook", "cloud", "file", "export", "数据出口", "云端", "文件"),
            zhSubtitle = "把健康数据送到你的云端、Webhook 或文件。",
            enSubtitle = "Send health data to your cloud, webhook or files.",
        ),
        BACKUP(
            key = "backup",
            area = Area.HEALTH,
            destination = Destination.PAGE,
            zhTitle = "备份与数据",
            enTitle = "Backup and data",
            keywords = listOf("backup", "export", "restore", "database", "备份", "恢复", "导出"),
            zhSubtitle = "导出、备份和管理应用数据。",
            enSubtitle = "Export, back up and manage the app's data.",
        ),
        BLUETOOTH_RECONNECT(
            key = "bluetooth_reconnect",
            area = Area.CONNECTION,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "蓝牙开启时重连",
            enTitle = "Reconnect when Bluetooth turns on",
            keywords = listOf("bluetooth", "reconnect", "auto connect", "蓝牙", "重连", "自动连接"),
            zhSubtitle = "蓝牙打开后自动连接设备。",
            enSubtitle = "Connect to the devices once Bluetooth is on.",
        ),
        KEEP_ALIVE(
            key = "keep_alive",
            area = Area.CONNECTION,
            destination = Destination.PAGE,
            zhTitle = "保持后台运行",
            enTitle = "Keep running in background",
            keywords = listOf("keep alive", "background", "battery", "autostart", "后台", "保活", "电池"),
            zhSubtitle = "让系统不要停止应用。",
            enSubtitle = "Keep the system from stopping the app.",
        ),
        BOOT(
            key = "boot",
            area = Area.CONNECTION,
            destination = Destination.ADVANCED_ROW,
            zhTitle = "开机启动",
            enTitle = "Start at boot",
            keywords = listOf("boot", "autostart", "startup", "开机", "自启动"),
            zhSubtitle = "手机开机后启动应用。",
            enSubtitle = "Start the app when the phone starts.",
        ),
        SYNC_TIME(
            key = "sync_time",
            area = Area.CONNECTION,
            destination = Destination.ADVANCED_ROW,
            zhTitle = "连接时同步时间",
            enTitle = "Sync time on connect",
            keywords = listOf("time", "clock", "sync time", "时间", "同步时间"),
            zhSubtitle = "连接时把手机时间发到设备。",
            enSubtitle = "Send the phone's time to the device on connect.",
        ),
        THEME(
            key = "theme",
            area = Area.PREFERENCES,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "主题",
            enTitle = "Theme",
            keywords = listOf("theme", "dark", "light", "dark mode", "主题", "深色", "浅色"),
            zhSubtitle = "跟随系统、浅色或深色。",
            enSubtitle = "System, light or dark.",
        ),
        LANGUAGE(
            key = "language",
            area = Area.PREFERENCES,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "语言",
            enTitle = "Language",
            keywords = listOf("language", "chinese", "english", "语言", "中文", "英文"),
            zhSubtitle = "应用界面的语言。",
            enSubtitle = "The language of the app.",
        ),
        UNITS(
            key = "units",
            area = Area.PREFERENCES,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "单位",
            enTitle = "Units",
            keywords = listOf("units", "metric", "imperial", "kilogram", "pound", "celsius", "fahrenheit", "单位", "公制", "英制"),
            zhSubtitle = "距离、体重和温度的单位。",
            enSubtitle = "Units of distance, weight and temperature.",
        ),
        SCREENSHOTS(
            key = "screenshots",
            area = Area.PREFERENCES,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "禁止截屏",
            enTitle = "Block screenshots",
            keywords = listOf("screenshot", "screen recording", "privacy", "截屏", "录屏", "隐私"),
            zhSubtitle = "不允许截屏和录屏。",
            enSubtitle = "Don't allow screenshots or screen recording.",
        ),
        AMOLED(
            key = "amoled",
            area = Area.PREFERENCES,
            destination = Destination.ADVANCED_ROW,
            zhTitle = "纯黑深色",
            enTitle = "True black",
            keywords = listOf("amoled", "black", "oled", "纯黑"),
            zhSubtitle = "深色模式使用纯黑背景。",
            enSubtitle = "Use a pure black background in dark mode.",
        ),
        CONTRAST(
            key = "contrast",
            area = Area.PREFERENCES,
            destination = Destination.ADVANCED_ROW,
            zhTitle = "高对比度卡片",
            enTitle = "Contrasting cards",
            keywords = listOf("contrast", "cards", "outline", "对比度", "卡片"),
            zhSubtitle = "卡片与背景更容易区分。",
            enSubtitle = "Set cards apart from the background.",
        ),
        WEATHER_AUTO(
            key = "weather_auto",
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "自动推送天气",
            enTitle = "Push weather automatically",
            keywords = listOf("weather", "auto weather", "push weather", "天气", "自动天气"),
            zhSubtitle = "定时获取天气并发送到手表。",
            enSubtitle = "Fetch the weather on a schedule and send it to the watch.",
        ),
        WEATHER_LOCATION(
            key = "weather_location",
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "天气位置",
            enTitle = "Weather location",
            keywords = listOf("location", "city", "coordinates", "gps", "位置", "城市", "坐标"),
            zhSubtitle = "使用设备位置或手动输入坐标。",
            enSubtitle = "Use the device location or enter coordinates.",
        ),
        WEATHER_INTERVAL(
            key = "weather_interval",
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "更新间隔",
            enTitle = "Update interval",
            keywords = listOf("interval", "every hour", "frequency", "间隔", "频率"),
            zhSubtitle = "多久获取一次天气。",
            enSubtitle = "How often the weather is fetched.",
        ),
        WEATHER_REFRESH(
            key = "weather_refresh",
            area = Area.WEATHER,
            destination = Destination.SETTINGS_ROW,
            zhTitle = "立即刷新天气",
            enTitle = "Refresh weather now",
            keywords = listOf("refresh", "update weather", "now", "刷新", "立即"),
            zhSubtitle = "立即获取并推送天气。",
            enSubtitle = "Fetch and push the weather now.",
        ),
        ADVANCED(
            key = "advanced",
            area = Area.ADVANCED,
            destination = Destination.PAGE,
            zhTitle = "高级",
            enTitle = "Advanced",
            keywords = listOf("advanced", "developer", "more", "高级", "更多"),
            zhSubtitle = "启动、时间同步、显示和更多。",
            enSubtitle = "Startup, time sync, display and more.",
        ),
        TILES(
            key = "tiles",
            area = Area.ADVANCED,
            destination = Destination.PAGE,
            zhTitle = "快捷设置磁贴",
            enTitle = "Quick settings tiles",
            keywords = listOf("tile", "quick settings", "磁贴", "快捷设置"),
            zhSubtitle = "在系统快捷设置里显示信息卡片。",
            enSubtitle = "Show info cards in the system's quick settings.",
        ),
        AUTOMATIONS(
            key = "automations",
            area = Area.ADVANCED,
            destination = Destination.PAGE,
            zhTitle = "自动化",
            enTitle = "Automations",
            keywords = listOf("automation", "tasker", "intent", "自动化"),
            zhSubtitle = "让其他应用触发同步和操作。",
            enSubtitle = "Let other apps trigger syncs and actions.",
        ),
        INTEGRATIONS(
            key = "integrations",
            area = Area.ADVANCED,
            destination = Destination.PAGE,
            zhTitle = "第三方集成",
            enTitle = "Third-party integrations",
            keywords = listOf("integrations", "opentracks", "sleep as android", "navigation", "集成", "第三方"),
            zhSubtitle = "与其他应用协作。",
            enSubtitle = "Work together with other apps.",
        ),
        DIAGNOSTICS(
            key = "diagnostics",
            area = Area.ADVANCED,
            destination = Destination.PAGE,
            zhTitle = "诊断",
            enTitle = "Diagnostics",
            keywords = listOf("diagnostics", "logs", "debug", "crash", "诊断", "日志", "调试"),
            zhSubtitle = "日志、通知测试和崩溃记录。",
            enSubtitle = "Logs, notification test and crash log.",
        ),
        ABOUT(
            key = "about",
            area = Area.HELP,
            destination = Destination.PAGE,
            zhTitle = "关于",
            enTitle = "About",
            keywords = listOf("about", "version", "update", "licence", "关于", "版本", "更新"),
            zhSubtitle = "版本、更新和帮助。",
            enSubtitle = "Version, updates and help.",
        ),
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
    fun find(key: String?): Entry? = Entry.entries.firstOrNull { it.name == key }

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
        // The best match comes first; the sort is stable, so entries with equal scores keep their
        // enum declaration order.
        return Entry.entries
            .map { entry -> entry to score(entry, normalizedQuery, queryTokens) }
            .filter { (_, score) -> score > 0 }
            .sortedByDescending { (_, score) -> score }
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

/** The name of [area] in the language of this context's resources, English or Chinese. */
internal fun Context.settingsTitle(area: VitaBridgeSettingsSearchIndex.Area): String =
    if (resources.configuration.locales[0].language.startsWith("en")) area.en else area.zh

/** The title of [entry] in the language of this context's resources, English or Chinese. */
internal fun Context.settingsTitle(entry: VitaBridgeSettingsSearchIndex.Entry): String =
    entry.title(resources.configuration.locales[0].language.startsWith("en"))

/**
 * Opens the page that holds [entry]: its own screen, or the settings group page with the entry
 * named, so that the page scrolls to its row. The quick-settings tiles page is not in this
 * program yet, so its entry opens nothing.
 */
internal fun openSearchEntry(context: Context, entry: VitaBridgeSettingsSearchIndex.Entry) {
    val group = when (entry) {
        Entry.PROFILE, Entry.AVATAR, Entry.AVATAR_EDIT -> {
            context.startActivity(Intent(context, AboutUserPreferencesActivity::class.java))
            return
        }
        Entry.HEALTH_CONNECT, Entry.HEARTRATE_SYNC, Entry.SLEEP_SYNC, Entry.REALTIME_HR -> {
            context.startActivity(Intent(context, VitaBridgeHealthConnectActivity::class.java))
            return
        }
        Entry.OUTLETS -> {
            context.startActivity(VitaBridgeDataOutletsActivity.createIntent(context, null))
            return
        }
        Entry.KEEP_ALIVE -> {
            context.startActivity(Intent(context, VitaBridgeKeepAliveActivity::class.java))
            return
        }
        Entry.ABOUT -> {
            context.startActivity(Intent(context, VitaBridgeAboutActivity::class.java))
            return
        }
        Entry.TILES -> return
        Entry.BACKUP -> "data_backup"
        Entry.BLUETOOTH_RECONNECT -> "connection"
        Entry.THEME, Entry.SCREENSHOTS -> "theme"
        Entry.AMOLED, Entry.CONTRAST -> "advanced"
        Entry.CUSTOM_ACTIVITY -> "appearance"
        Entry.AUTOMATIONS, Entry.INTEGRATIONS -> "third_party"
        Entry.DIAGNOSTICS -> "diagnostics"
        else -> when (entry.area) {
            Area.NOTIFICATIONS -> "notifications"
            Area.PREFERENCES, Area.WEATHER -> "language_units"
            else -> "advanced"
        }
    }
    context.startActivity(VitaBridgeDialogs.createIntent(context, group, null).putExtra("vb_settings_search_entry", entry.name))
}
