/*
 * The stored notification settings of one app (or, under the package "*", the defaults shared by
 * all apps): whether its notifications are sent, a word or regex filter, per-app overrides of the
 * global notification settings and text replacements. A config equal to the fresh one of its
 * package is not configured and is not stored.
 */
package nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps

import nodomain.freeyourgadget.vitabridge.R

data class NotificationAppConfig(
    val packageName: String,
    val sendState: NotificationAppSendState = NotificationAppSendState.DEFAULT,
    val pebbleState: NotificationAppSendState = NotificationAppSendState.DEFAULT,
    val filter: NotificationAppFilter = NotificationAppFilter(),
    val overrides: NotificationAppOverrides = NotificationAppOverrides(),
    val forwardLocalOnly: Boolean = false,
    val replacements: List<NotificationAppReplacement> = emptyList(),
) {
    val isConfigured: Boolean
        get() = normalized() != NotificationAppConfig(packageName)

    /** Drops blank and repeated filter entries. */
    fun normalized(): NotificationAppConfig =
        copy(filter = filter.copy(entries = filter.entries.filter { it.isNotBlank() }.distinct()))
}

/** DEFAULT follows the default action of the list. */
enum class NotificationAppSendState { DEFAULT, SEND, DO_NOT_SEND }

enum class NotificationDefaultAction(val label: Int) {
    SEND(R.string.vb_notif_action_send),
    DO_NOT_SEND(R.string.vb_notif_action_do_not_send),
}

data class NotificationAppFilter(
    val mode: NotificationAppFilterMode = NotificationAppFilterMode.OFF,
    val match: NotificationAppFilterMatch = NotificationAppFilterMatch.ANY,
    val syntax: NotificationAppFilterSyntax = NotificationAppFilterSyntax.WORDS,
    val ignoreCase: Boolean = true,
    val entries: List<String> = emptyList(),
)

enum class NotificationAppFilterMode(val label: Int) {
    OFF(R.string.off),
    BLOCK_MATCHING(R.string.vb_notif_filter_block),
    SEND_ONLY_MATCHING(R.string.vb_notif_filter_send_only),
}

enum class NotificationAppFilterMatch(val label: Int) {
    ANY(R.string.vb_notif_filter_any),
    ALL(R.string.vb_notif_filter_all),
}

enum class NotificationAppFilterSyntax(@JvmField val label: Int, @JvmField val entryHint: Int, @JvmField val entriesTitle: Int) {
    WORDS(R.string.vb_notif_syntax_words, R.string.vb_notif_word_hint, R.string.vb_notif_words),
    REGEX(R.string.vb_notif_syntax_regex, R.string.vb_notif_regex_hint, R.string.vb_notif_regexes),
}

data class NotificationAppOverrides(
    val privacy: NotificationAppToggleOverride = NotificationAppToggleOverride.DEFAULT,
    val whenScreenOn: NotificationAppToggleOverride = NotificationAppToggleOverride.DEFAULT,
    val preferLongText: NotificationAppToggleOverride = NotificationAppToggleOverride.DEFAULT,
    val blockIfOutOfNotificationTimes: NotificationAppToggleOverride = NotificationAppToggleOverride.DEFAULT,
    val ignoreLowPriority: NotificationAppToggleOverride = NotificationAppToggleOverride.DEFAULT,
)

/** In the order of the titles that NotificationAppSettingsFragment.setToggleEntries gives. */
enum class NotificationAppToggleOverride { DEFAULT, ON, OFF }

data class NotificationAppReplacement(
    val pattern: String,
    val replacement: String,
    val target: NotificationAppReplacementTarget,
    val ignoreCase: Boolean,
    val enabled: Boolean,
)

enum class NotificationAppReplacementTarget(val label: Int) {
    TITLE(R.string.vb_notif_target_title),
    BODY(R.string.vb_notif_target_body),
    BOTH(R.string.vb_notif_target_both),
}
