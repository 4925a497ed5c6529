/*
 * Shows and edits one app's notification settings, or the defaults shared by all apps when the
 * package name passed in the launching intent is "*". onCreatePreferences finds the rows and hides
 * those that do not apply. It then gives each row a listener that passes
 * NotificationAppEditor.update a change to the current config, along with rebindStored to refresh
 * the rows. The screen starts disabled; onViewCreated loads the app label and the stored config
 * through rebindStored, then enables it. bind writes every row from one NotificationAppConfig and
 * caches it in config, which the regex check reads.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.coroutineScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

import kotlin.enums.EnumEntries

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppConfig
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterMatch
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterMode
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterSyntax
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppToggleOverride
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.vitabridge.R

/**
 * Detail page for one app's notification configuration.
 */
class NotificationAppSettingsFragment : AbstractPreferenceFragment() {

    /**
     * Last config given to bind. The filter-syntax listener checks its entries; while it is still
     * null, that check sees no entries.
     */
    private var config: NotificationAppConfig? = null

    /**
     * Built in code rather than from the XML; bind decides whether it is shown.
     */
    private var resetPreference: Preference? = null

    /**
     * Taken from the "packageName" intent extra; the value "*" selects the shared defaults instead
     * of one app.
     */
    private lateinit var packageName: String
    private lateinit var header: Preference
    private lateinit var sendState: ListPreference
    private lateinit var pebbleState: ListPreference
    private lateinit var filterMode: ListPreference
    private lateinit var filterIgnoreCase: SwitchPreferenceCompat
    private lateinit var filterEntries: Preference
    private lateinit var filterMatch: ListPreference
    private lateinit var filterSyntax: ListPreference
    private lateinit var replacements: Preference
    private lateinit var privacy: ListPreference
    private lateinit var whenScreenOn: ListPreference
    private lateinit var preferLongText: ListPreference
    private lateinit var blockIfOutOfNotificationTimes: ListPreference
    private lateinit var ignoreLowPriority: ListPreference
    private lateinit var forwardLocalOnly: SwitchPreferenceCompat

    private lateinit var devicesCategory: PreferenceCategory

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.notification_app_settings, rootKey)

        // checkNotNull throws IllegalStateException if the activity was started without the extra.
        packageName = checkNotNull(requireActivity().intent.getStringExtra("packageName"))

        // Every key must exist in R.xml.notification_app_settings, or the !! fails while the
        // screen is being built.
        header = findPreference("notif_app_header")!!
        sendState = findPreference("notif_app_send_state")!!
        pebbleState = findPreference("notif_app_pebble_state")!!
        filterMode = findPreference("notif_app_filter_mode")!!
        filterMatch = findPreference("notif_app_filter_match")!!
        filterSyntax = findPreference("notif_app_filter_syntax")!!
        filterIgnoreCase = findPreference("notif_app_filter_ignore_case")!!
        filterEntries = findPreference("notif_app_filter_entries")!!
        replacements = findPreference("notif_app_replacements")!!
        privacy = findPreference("notif_app_privacy")!!
        whenScreenOn = findPreference("notif_app_when_screen_on")!!
        preferLongText = findPreference("notif_app_prefer_long_text")!!
        blockIfOutOfNotificationTimes = findPreference("notif_app_block_if_out_of_notification_times")!!
        ignoreLowPriority = findPreference("notif_app_ignore_low_priority")!!
        forwardLocalOnly = findPreference("notif_app_forward_local_only")!!
        devicesCategory = findPreference("notif_app_devices_category")!!

        // The screen stays disabled until onViewCreated has bound the stored values, so no one can
        // edit the placeholder values shown before loading.
        preferenceScreen.isEnabled = false
        devicesCategory.isVisible = false
        // The Pebble and local-only rows are hidden here and nothing in this class shows them
        // again, though bind still sets their values.
        pebbleState.isVisible = false
        forwardLocalOnly.isVisible = false

        resetPreference = Preference(requireContext()).apply {
            setTitle(R.string.vb_notif_reset_app)
            isIconSpaceReserved = false
            isPersistent = false
            // Only a configured app has anything to reset.
            isVisible = false
            // The reset only runs once the user confirms the dialog; returning true marks the
            // click as handled.
            setOnPreferenceClickListener {
                val activity = requireActivity()
                VitaBridgeDialogs.showConfirm(
                    activity,
                    getText(R.string.vb_notif_reset_app),
                    getText(R.string.notification_apps_reset_confirm),
                    getText(R.string.reset),
                )
                {
                    NotificationAppEditor.reset(packageName, ::rebindStored)
                }
                true
            }
            // Added after the XML rows, so it appears at the bottom of the screen.
            preferenceScreen.addPreference(this)
        }

        // "*" holds the defaults shared by all apps.
        if (packageName == "*") {
            preferenceScreen.title = getString(R.string.notification_apps_all_apps)
            // Drop the rows that only make sense for a single app.
            for (key in listOf(
                "notif_app_header",
                "notif_app_send_state",
                "notif_app_pebble_state",
                "notif_app_overrides_category",
            )) {
                // Each of these keys must exist in the XML, or the !! fails on the defaults
                // screen.
                findPreference<Preference>(key)!!.isVisible = false
            }
        }

        // The entry values are the enum constant names, so the listeners below can turn a chosen
        // value back into a constant with valueOf.
        setEntries(filterMode, NotificationAppFilterMode.entries, NotificationAppFilterMode.entries.map { getString(it.label) })
        setEntries(filterMatch, NotificationAppFilterMatch.entries, NotificationAppFilterMatch.entries.map { getString(it.label) })
        setEntries(filterSyntax, NotificationAppFilterSyntax.entries, NotificationAppFilterSyntax.entries.map { getString(it.label) })
        // The default entry of each override names what the app's global setting gives.
        val prefs = GBApplication.getPrefs()
        setToggleEntries(privacy, false)
        setToggleEntries(whenScreenOn, !prefs.getBoolean("notifications_generic_whenscreenon", false))
        setToggleEntries(preferLongText, false)
        setToggleEntries(blockIfOutOfNotificationTimes, prefs.getBoolean("notification_times_enabled", false))
        setToggleEntries(ignoreLowPriority, false)

        // newValue is the chosen entry value, i.e. a constant name; enumValueOf takes its enum
        // type from the copy parameter it is assigned to.
        onListChange(sendState) { config, newValue ->
            config.copy(sendState = enumValueOf(newValue))
        }
        onListChange(pebbleState) { config, newValue ->
            config.copy(pebbleState = enumValueOf(newValue))
        }
        onListChange(filterMode) { config, newValue ->
            config.copy(filter = config.filter.copy(mode = NotificationAppFilterMode.valueOf(newValue)))
        }
        onListChange(filterMatch) { config, newValue ->
            config.copy(filter = config.filter.copy(match = NotificationAppFilterMatch.valueOf(newValue)))
        }
        // Before switching to REGEX, each stored entry is compiled in order and the first one that
        // throws is paired with its error description. With entries ["foo", "a("], "foo" compiles
        // and "a(" is reported. Other syntaxes skip the check.
        filterSyntax.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            val syntax = NotificationAppFilterSyntax.valueOf(newValue as String)
            val invalidEntry = if (syntax == NotificationAppFilterSyntax.REGEX) {
                config?.filter?.entries.orEmpty().firstNotNullOfOrNull { entry ->
                    val error = try {
                        Pattern.compile(entry)
                        null
                    } catch (e: PatternSyntaxException) {
                        e.description
                    }
                    error?.let { entry to it }
                }
            } else {
                null
            }

            if (invalidEntry == null) {
                // The syntax is stored only when no entry failed to compile.
                NotificationAppEditor.update(packageName, ::rebindStored) {
                    copy(filter = filter.copy(syntax = syntax))
                }
                true
            } else {
                val (entry, error) = invalidEntry
                VitaBridgeDialogs.showConfirm(
                    requireContext(),
                    getText(syntax.entriesTitle),
                    getString(R.string.notification_apps_invalid_regex_entry, entry, error),
                    getText(R.string.ok),
                ) {}
                // Returning false rejects the change, so the list keeps its previous selection
                // while the dialog names the bad entry.
                false
            }
        }
        // newValue is the switch's new checked state, stored as the filter's ignoreCase flag.
        filterIgnoreCase.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            NotificationAppEditor.update(packageName, ::rebindStored) {
                copy(filter = filter.copy(ignoreCase = newValue as Boolean))
            }
            true
        }

        // The entries are edited in a separate activity; it receives the package name and this
        // screen's title.
        filterEntries.setOnPreferenceClickListener {
            startActivity(
                Intent(requireContext(), NotificationAppFilterEntriesActivity::class.java)
                    .putExtra("packageName", packageName)
                    .putExtra("title", preferenceScreen.title),
            )
            true
        }
        replacements.setOnPreferenceClickListener {
            startActivity(
                Intent(requireContext(), NotificationAppReplacementsActivity::class.java)
                    .putExtra("packageName", packageName)
                    .putExtra("title", preferenceScreen.title),
            )
            true
        }

        onListChange(privacy) { config, newValue ->
            config.copy(overrides = config.overrides.copy(privacy = enumValueOf(newValue)))
        }
        onListChange(whenScreenOn) { config, newValue ->
            config.copy(overrides = config.overrides.copy(whenScreenOn = enumValueOf(newValue)))
        }
        onListChange(preferLongText) { config, newValue ->
            config.copy(overrides = config.overrides.copy(preferLongText = enumValueOf(newValue)))
        }
        onListChange(blockIfOutOfNotificationTimes) { config, newValue ->
            config.copy(overrides = config.overrides.copy(blockIfOutOfNotificationTimes = enumValueOf(newValue)))
        }
        onListChange(ignoreLowPriority) { config, newValue ->
            config.copy(overrides = config.overrides.copy(ignoreLowPriority = enumValueOf(newValue)))
        }
        forwardLocalOnly.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            NotificationAppEditor.update(packageName, ::rebindStored) {
                copy(forwardLocalOnly = newValue as Boolean)
            }
            true
        }
    }

    /** Stores the config that [transform] builds from the chosen entry value. */
    fun onListChange(preference: ListPreference, transform: (NotificationAppConfig, String) -> NotificationAppConfig) {
        // Runs transform with the current config as receiver and the chosen entry value. Returning
        // true accepts the change so the list shows the new selection.
        preference.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            NotificationAppEditor.update(packageName, ::rebindStored) {
                transform(this, newValue as String)
            }
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Taken before the coroutine starts, while the fragment is attached and requireContext
        // cannot throw.
        val applicationContext = requireContext().applicationContext
        // The coroutine is tied to the view lifecycle, so it is cancelled if the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            if (packageName != "*") {
                // getApplicationInfo throws if the package is not installed; runCatching then
                // falls back to the raw package name as the title.
                header.title = applicationContext.packageManager.let { pm ->
                    runCatching { pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)) }
                        .getOrDefault(packageName)
                }
            }
            rebindStored()
            preferenceScreen.isEnabled = true
        }
    }

    /** Reloads the config from the store and updates the UI, if still added. */
    fun rebindStored() {
        // rebindStored is passed as the callback to every update, so this guard keeps it from
        // touching rows or resources once the fragment is no longer added.
        if (!isAdded) return
        NotificationAppRepository.ensureLoaded()
        // A package with no stored entry gets a new NotificationAppConfig(packageName), so bind
        // always has values to show.
        val config = NotificationAppRepository.configsFlow.value[packageName] ?: NotificationAppConfig(packageName)
        bind(config)
    }

    /** Fills in the selections and summaries from [config]. */
    fun bind(config: NotificationAppConfig) {
        // Cached so the filter-syntax listener can check the current entries without reloading.
        this.config = config
        sendState.value = config.sendState.name
        pebbleState.value = config.pebbleState.name

        config.filter.let {
            filterMode.value = it.mode.name
            filterMatch.value = it.match.name
            filterSyntax.value = it.syntax.name
            filterIgnoreCase.isChecked = it.ignoreCase

            filterEntries.setTitle(it.syntax.entriesTitle)
            // Entries are shown one per line; an empty list shows the "not set" text instead.
            filterEntries.summary = it.entries.joinToString("\n").ifEmpty { getString(R.string.not_set) }
        }

        // With mode OFF, the four filter detail rows are disabled but keep their values, which
        // return if filtering is turned back on.
        val filterEnabled = config.filter.mode != NotificationAppFilterMode.OFF
        for (preference in listOf(filterMatch, filterSyntax, filterIgnoreCase, filterEntries)) {
            preference.isEnabled = filterEnabled
        }

        config.replacements.size.let {
            // Zero shows the "none" text; any other count picks the plural form and is also its
            // format argument, so 3 becomes the plural string for 3.
            replacements.summary = if (it == 0) {
                getString(R.string.none)
            } else {
                resources.getQuantityString(R.plurals.notification_apps_replacement_count, it, it)
            }
        }

        config.overrides.let {
            privacy.value = it.privacy.name
            whenScreenOn.value = it.whenScreenOn.name
            preferLongText.value = it.preferLongText.name
            blockIfOutOfNotificationTimes.value = it.blockIfOutOfNotificationTimes.name
            ignoreLowPriority.value = it.ignoreLowPriority.name
        }

        forwardLocalOnly.isChecked = config.forwardLocalOnly

        // Reset is offered only for a single app whose config reports isConfigured, never on the
        // "*" defaults screen.
        resetPreference?.isVisible = packageName != "*" && config.isConfigured
    }

    /** Entries for a toggle override; the default entry shows what [enabledIfDefault] resolves to. */
    fun setToggleEntries(preference: ListPreference, enabledIfDefault: Boolean) {
        // Titles are matched to NotificationAppToggleOverride.entries by position, so the default,
        // on and off titles must follow the enum's declaration order. The default title names the
        // value that enabledIfDefault resolves to.
        setEntries(
            preference,
            NotificationAppToggleOverride.entries,
            listOf(
                getString(R.string.notification_apps_default_value, getString(if (enabledIfDefault) R.string.on else R.string.off)),
                getString(R.string.on),
                getString(R.string.off),
            )
        )
    }

    companion object {
        /** Shows [titles] and stores each enum constant's name as its entry value. */
        @JvmStatic
        fun setEntries(preference: ListPreference, list: EnumEntries<*>, titles: List<String>) {
            // Titles and values are paired by index, so titles must have the same length and order
            // as list.
            preference.setEntries(titles.toTypedArray())
            preference.entryValues = list.map { it.name }.toTypedArray()
        }
    }
}
