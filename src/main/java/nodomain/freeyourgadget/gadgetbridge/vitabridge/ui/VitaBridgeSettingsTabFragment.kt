/*
 * Builds the VitaBridge settings tab as a scrolling list of grouped rows and keeps their status
 * lamps and summaries current. onViewCreated creates a VitaBridgePage page over the binding's
 * sections container, adds sections and rows in display order, and stores the views that the
 * render methods update later. onResume re-renders the profile, outlets, notification status,
 * About hint and weather summaries each time the tab becomes visible. Outlet status also refreshes
 * on a local health-updated broadcast, and notification status refreshes on each emission of the
 * watchdog's listener binding flow while resumed. Search results, from the search activity or from
 * a fragment result, map an Entry to a remembered row view that the page reveals, and
 * onDestroyView drops every view reference, so each render method tolerates nulls.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import dagger.hilt.android.EntryPointAccessors

import java.text.NumberFormat
import java.util.Collections
import java.util.Locale

import androidx.health.connect.client.HealthConnectClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeEntryPoint
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepositoryImpl
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLocationHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeProfileAvatarHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Area
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.vitabridge.databinding.FragmentVbSettingsBinding


/**
 * VitaBridge Settings tab content.
 */
class VitaBridgeSettingsTabFragment : Fragment(), VitaBridgeScrollableTab {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is non-null only while the view
     * hierarchy exists.
     */
    var _binding: FragmentVbSettingsBinding? = null
    /**
     * Set near the end of onViewCreated. The location permission callback returns early while it
     * is null, and onResume skips the weather summaries.
     */
    var weather: VitaBridgeWeatherSettings? = null
    /**
     * onResume cancels the previous job before starting a new one, so only one refreshStatus
     * coroutine from this fragment is kept.
     */
    var statusJob: Job? = null
    /**
     * The lamp and summary views are kept from navRow so the render methods can update rows after
     * they are built. All of them are nulled in onDestroyView.
     */
    var notificationLamp: VitaBridgeStatusLampView? = null
    var notificationSummary: TextView? = null
    var healthLamp: VitaBridgeStatusLampView? = null
    var outletsLamp: VitaBridgeStatusLampView? = null
    var outletsSummary: TextView? = null
    var aboutSummary: TextView? = null
    var keepAliveLamp: VitaBridgeStatusLampView? = null
    /**
     * Maps each searchable Entry to the row view that revealSearchResult scrolls to. It is filled
     * by rememberRow and by the map that the weather section's render returns.
     */
    val searchRows = mutableMapOf<Entry, View>()
    /**
     * Kept after onViewCreated so that revealSearchResult and renderNotificationStatus can reach
     * the page. It is null once the view is destroyed.
     */
    var page: VitaBridgePage? = null
    /**
     * Re-renders the outlet row whenever the local health-updated broadcast arrives. It is
     * registered in onViewCreated and unregistered in onDestroyView.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            renderOutlets()
        }
    }

    /**
     * Registered as a property initializer, which meets the Activity Result API rule that
     * launchers be registered before the fragment is created. Only a RESULT_OK reply is handled,
     * and a missing or unknown string makes find return null, so nothing is revealed.
     */
    val searchLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                VitaBridgeSettingsSearchIndex.find(result.data?.getStringExtra("vb_settings_search_entry"))
                    ?.let(::revealSearchResult)
            }
        }

    /**
     * Runs after the system permission dialog for a weather location request. It acts only when
     * the weather section still exists and has a pending request, so results delivered after the
     * view is destroyed are ignored.
     */
    val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val weatherSettings = weather ?: return@registerForActivityResult
            val requestedContext = weatherSettings.context
            val request = weatherSettings.pendingLocation ?: return@registerForActivityResult
            // The user may still have denied access. In that case the pending request is finished
            // with an error message instead of a location.
            if (!VitaBridgeLocationHelper.hasLocationPermission(requestedContext)) {
                weatherSettings.finishLocation(
                    request,
                    requestedContext.getString(R.string.vb_ui_s_4c9ddd58),
                )
                return@registerForActivityResult
            }
            // With permission granted, a fresh location is requested, and the request that was
            // pending when the dialog opened finishes with its outcome.
            VitaBridgeLocationHelper.requestFreshLocation(requestedContext.applicationContext) { error ->
                weatherSettings.finishLocation(request, error)
            }
        }

    /**
     * Holds one list preference: its key, its (stored value, label) pairs and the current stored
     * value. The value is mutable so that the units dialog can update it in place before
     * rebuilding the summary.
     */
    data class PreferenceChoices(
        val key: String,
        val options: List<Pair<String, String>>,
        var value: String,
    ) {
        /**
         * Uses first, which throws if value matches no option. choices keeps value on a listed
         * option unless the default itself is missing from the values array.
         */
        val label: String
            get() = options.first { it.first == value }.second
    }

    /**
     * Fetches the default SharedPreferences on every access. Because requireContext throws when
     * the fragment is detached, this must only be read while the fragment is attached.
     */
    val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    // Pairs are (stored value, display label).
    fun choices(key: String, labels: Int, values: Int, default: String): PreferenceChoices {
        // Values and labels are zipped by index, so both arrays must list their entries in the
        // same order. zip stops at the shorter array.
        val options = resources.getStringArray(values).zip(resources.getStringArray(labels))
        val raw = prefs.getString(key, default)
        // A stored string that matches no value falls back to the default, for example a value no
        // longer listed in the array. The stored preference itself stays unchanged until the user
        // picks a unit.
        val normalized = options.firstOrNull { it.first == raw }?.first ?: default
        return PreferenceChoices(key, options, normalized)
    }

    /**
     * Adds a row whose title comes from the entry and whose click opens that entry's page. Callers
     * keep the returned TextView as the row's summary view, for later changes to its text or
     * colour.
     */
    fun navRow(
        page: VitaBridgePage,
        sectionBody: LinearLayout,
        entry: Entry,
        summary: String,
        lamp: VitaBridgeStatusLampView?,
    ): TextView =
        page.row(
            sectionBody,
            requireContext().settingsTitle(entry),
            summary,
            lamp,
        ) { openSearchEntry(requireContext(), entry) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        val binding = FragmentVbSettingsBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        // Unregistering here pairs with the registration in onViewCreated, so a late broadcast
        // cannot call renderOutlets against a destroyed view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        // These rows and lamps belong to the destroyed hierarchy. Clearing them makes the render
        // methods and revealSearchResult skip their work, since each one checks for null.
        searchRows.clear()
        page = null
        weather = null
        notificationLamp = null
        notificationSummary = null
        healthLamp = null
        outletsLamp = null
        outletsSummary = null
        aboutSummary = null
        keepAliveLamp = null
        _binding = null
        super.onDestroyView()
    }

    /**
     * Runs every time the tab becomes visible and re-reads the state that other pages may have
     * changed while this tab was in the background.
     */
    override fun onResume() {
        super.onResume()
        _binding?.root?.let { VitaBridgeUi.applyContrastingCardStrokes(it) }
        renderProfile()
        renderOutlets()
        renderNotificationStatus()
        context?.let { requestedContext ->
            aboutSummary?.let { summary ->
                val update = VitaBridgeAppUpdater.hasCachedNewerUpdate(requestedContext)
                // A non-null cached newer update turns the About hint into an update notice in
                // teal. Otherwise the plain hint and muted colour are restored, which undoes a
                // notice shown earlier.
                if (update != null) {
                    summary.text = getString(R.string.vb_update_settings_hint, update)
                    summary.setTextColor(requestedContext.getColor(R.color.vb_teal_ink))
                } else {
                    summary.text = getString(R.string.vb_settings_about_hint)
                    summary.setTextColor(requestedContext.getColor(R.color.vb_ink3))
                }
            }
        }
        weather?.updateSummaries()

        // The context is read before the launch, so the coroutine never calls requireContext
        // itself.
        val appContext = requireContext()
        // Cancelling first stops repeated resumes from stacking refreshes. The job runs in the
        // view lifecycle's scope, which also cancels it when the view is destroyed.
        statusJob?.cancel()
        statusJob =
            viewLifecycleOwner.lifecycle.coroutineScope.launch {
                refreshStatus(appContext, this@VitaBridgeSettingsTabFragment)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onCreateView always sets the binding before this method runs, so checkNotNull fails only
        // if that order is broken.
        val b = checkNotNull(_binding)
        val appContext = requireContext()
        b.root.background = null

        VitaBridgeUi.applySystemTopPadding(b.vbSettingsContent)
        b.vbSettingsSearchPill.setOnClickListener {
            searchLauncher.launch(Intent(appContext, VitaBridgeSettingsSearchActivity::class.java))
        }
        b.vbSettingsProfileCard.setOnClickListener {
            openSearchEntry(requireContext(), Entry.PROFILE)
        }

        // Brand card opens the About page.
        b.vbSettingsBrandIconCard.apply {
            setClipToOutline(true)
            setOnClickListener { openSearchEntry(requireContext(), Entry.ABOUT) }
        }

        // Every section and row below is appended to the page in call order, and that order is
        // their order on screen.
        val page = VitaBridgePage(appContext, b.vbSettingsSections)
        this.page = page

        // -------------------- Group: Notifications ----------------------------
        val home = page.section(null, 16)
        notificationLamp = VitaBridgeStatusLampView(appContext)
        notificationSummary = navRow(
            page,
            home,
            Entry.NOTIFICATIONS,
            getString(R.string.vb_settings_notifications_hint),
            notificationLamp,
        )
        // Runs once the lamp, the summary and the page field all exist, so the first render fills
        // the lamp and colours the summary.
        renderNotificationStatus()

        // -------------------- Group: Health -----------------------------------
        val integrations =
            page.section(appContext.settingsTitle(Area.HEALTH))

        // The Health Connect and keep-alive lamps both start in the OFF state with the pending
        // label.
        healthLamp = VitaBridgeStatusLampView(appContext).apply {
            setLamp(
                LampState.OFF.toViewKind(),
                context.getString(R.string.vb_settings_hc_pending),
                false,
            )
        }
        navRow(
            page,
            integrations,
            Entry.HEALTH_CONNECT,
            getString(R.string.vb_settings_hc_hint),
            healthLamp,
        )

        VitaBridgePage.divider(integrations)

        outletsLamp = VitaBridgeStatusLampView(appContext)
        // The outlets summary starts empty, and renderOutlets, called from onResume, supplies its
        // text.
        outletsSummary = navRow(page, integrations, Entry.OUTLETS, "", outletsLamp)

        page.addDivider(integrations)
        navRow(page, integrations, Entry.BACKUP, getString(R.string.vb_settings_backup_hint), null)

        // -------------------- Group: Connection -------------------------------
        val connection = page.section(appContext.settingsTitle(Area.CONNECTION))

        // Toggle row — persists to the stock `general_autoconnectonbluetooth` preference.
        page.toggle(
            connection,
            appContext.settingsTitle(Entry.BLUETOOTH_RECONNECT),
            prefs.getBoolean("general_autoconnectonbluetooth", false),
            getString(R.string.vb_settings_bluetooth_reconnect_hint),
        ) { checked ->
            prefs.edit().putBoolean("general_autoconnectonbluetooth", checked).apply()
        }
        // rememberRow records the body's last child. It must run straight after the row it names
        // is added and before any divider is added.
        rememberRow(connection, Entry.BLUETOOTH_RECONNECT)

        page.addDivider(connection)
        keepAliveLamp = VitaBridgeStatusLampView(appContext).apply {
            setLamp(
                LampState.OFF.toViewKind(),
                context.getString(R.string.vb_settings_hc_pending),
                false,
            )
        }
        navRow(
            page,
            connection,
            Entry.KEEP_ALIVE,
            getString(R.string.vb_settings_keep_alive_hint),
            keepAliveLamp,
        )

        // -------------------- Group: Preferences ------------------------------
        // Theme options in dialog order: SYSTEM -> LIGHT -> DARK. The currently
        // selected index is read from the ThemeRepository.
        val preferences = page.section(appContext.settingsTitle(Area.PREFERENCES))
        run {
            val app = appContext.applicationContext
            val themeRepository =
                EntryPointAccessors.fromApplication(app, ThemeEntryPoint::class.java).themeRepository()
            val themeOptions =
                listOf(AppTheme.SYSTEM, AppTheme.LIGHT, AppTheme.DARK)
            val themeLabels =
                listOf(R.string.vb_ui_s_f4bbd91f, R.string.vb_ui_s_80ec9e2b, R.string.vb_ui_s_30b2c979)
                    .map(::getString)
            val entry = Entry.THEME
            val title = appContext.settingsTitle(entry)
            // A stored theme outside the list makes indexOf return -1, which coerceAtLeast turns
            // into 0, the SYSTEM label.
            val initial = themeOptions.indexOf((themeRepository as ThemeRepositoryImpl).dataSource.getTheme())
                .coerceAtLeast(0)
            // rowRef is declared before it is assigned so that the click lambda can update the
            // same row that choiceRow returns.
            var rowRef: TextView? = null
            rowRef =
                page.choiceRow(
                    preferences,
                    title,
                    themeLabels[initial],
                    getString(R.string.vb_settings_theme_hint),
                ) {
                    // The theme is re-read on each click instead of reusing initial, so the dialog
                    // marks the latest choice.
                    val current = themeOptions.indexOf(themeRepository.dataSource.getTheme()).coerceAtLeast(0)
                    select(appContext.settingsTitle(entry), themeLabels, current) { each ->
                        lifecycleScope.launch {
                            // setTheme runs in the fragment's lifecycleScope, and the label
                            // changes only after the call returns.
                            themeRepository.setTheme(themeOptions[each])
                            rowRef?.text = themeLabels[each]
                        }
                    }
                }
        }
        rememberRow(preferences, Entry.THEME)

        page.addDivider(preferences)
        run {
            val rowTitle = appContext.settingsTitle(Entry.LANGUAGE)
            page.choiceRow(
                preferences,
                rowTitle,
                VitaBridgeDialogs.selectedLabel(appContext),
                getString(R.string.vb_settings_language_hint),
            ) {
                VitaBridgeDialogs.showPicker(requireActivity(), rowTitle)
            }
        }
        rememberRow(preferences, Entry.LANGUAGE)

        // Unit picker rows — distance, weight, and temperature.
        page.addDivider(preferences)
        // unitsSummary depends on this order, distance then weight then temperature, because it
        // reads indices 0, 1 and 2.
        val preferenceState =
            listOf(
                choices("unit_distance", R.array.pref_entries_unit_system, R.array.pref_values_unit_system, "metric"),
                choices("unit_weight", R.array.weight_scale_units, R.array.weight_scale_values, "kilogram"),
                choices("unit_temperature", R.array.temperature_scales, R.array.temperature_scales_values, "celsius"),
            )
        run {
            val rowTitle = appContext.settingsTitle(Entry.UNITS)
            var rowRef: TextView? = null
            rowRef =
                page.choiceRow(
                    preferences,
                    rowTitle,
                    unitsSummary(preferenceState),
                    getString(R.string.vb_settings_units_hint),
                ) {
                    // Calls select once per unit, each titled with its unit, last first so that the
                    // distance picker is on top. Each pick writes the value to the in-memory
                    // choice and to prefs, then rebuilds the combined summary on the row.
                    preferenceState.zip(UNIT_TITLES).asReversed().forEach { (choice, titleRes) ->
                        select(
                            getString(titleRes),
                            choice.options.map { it.second },
                            choice.options.indexOfFirst { it.first == choice.value },
                        ) { selected ->
                            choice.value = choice.options[selected].first
                            prefs.edit().putString(choice.key, choice.options[selected].first).apply()
                            rowRef?.text = unitsSummary(preferenceState)
                        }
                    }
                }
        }
        rememberRow(preferences, Entry.UNITS)

        page.addDivider(preferences)
        run {
            val rowTitle = appContext.settingsTitle(Entry.SCREENSHOTS)
            page.toggle(
                preferences,
                rowTitle,
                prefs.getBoolean("block_screenshots", false),
                getString(R.string.vb_settings_screenshot_hint),
            ) { checked ->
                prefs.edit().putBoolean("block_screenshots", checked).apply()
                // FLAG_SECURE blocks screenshots and screen recording right away.
                val window = requireActivity().window
                if (checked) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
        rememberRow(preferences, Entry.SCREENSHOTS)

        // -------------------- Group: Weather ----------------------------------
        val weatherSettings =
            VitaBridgeWeatherSettings(appContext, page, viewLifecycleOwner.lifecycle.coroutineScope) {
                locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        // The weather section's render returns its own Entry-to-row map, which is merged here so
        // that search can reveal weather rows too.
        searchRows.putAll(weatherSettings.render(page.section(appContext.settingsTitle(Area.WEATHER))))
        // Assigned only after rendering, so the permission callback and onResume see the weather
        // section only once its rows exist.
        weather = weatherSettings

        // -------------------- Group: About links -------------------------------
        val about = page.section(null, 16)
        aboutSummary = navRow(
            page,
            about,
            Entry.ABOUT,
            getString(R.string.vb_settings_about_hint),
            null,
        )
        VitaBridgePage.divider(about)
        navRow(
            page,
            about,
            Entry.ADVANCED,
            getString(R.string.vb_settings_advanced_hint),
            null,
        )

        // The same key names both the result and the bundle field. Binding the listener to
        // viewLifecycleOwner removes it when the view is destroyed.
        parentFragmentManager.setFragmentResultListener(
            "vb_settings_search_entry",
            viewLifecycleOwner,
        ) { _, payload ->
            VitaBridgeSettingsSearchIndex.find(payload.getString("vb_settings_search_entry"))
                ?.let(::revealSearchResult)
        }

        // Pairs with the unregister call in onDestroyView, so health updates only re-render while
        // the view exists.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(
            receiver,
            IntentFilter("nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_HEALTH_UPDATED"),
        )

        viewLifecycleOwner.lifecycleScope.launch {
            // Collects only while the view is RESUMED and restarts collection on each resume, so
            // binding changes made while paused show up through the next emission and through
            // onResume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                VitaBridgeNotificationWatchdog.listenerBinding.collect {
                    renderNotificationStatus()
                }
            }
        }

        VitaBridgeUi.applyContrastingCardStrokes(view)
    }

    /**
     * Scrolls the root back to the top when the user selects this tab again.
     */
    override fun onVitaBridgeTabReselected() {
        _binding?.root?.smoothScrollTo(0, 0)
    }

    fun rememberRow(body: LinearLayout, entry: Entry) {
        // Takes the last child of body, so the row must be the most recent view added to that
        // body.
        searchRows[entry] = body.getChildAt(body.childCount - 1)
    }

    /**
     * Checks top-down. Permission plus a connected listener gives OK with RUNNING, and permission
     * without a connection gives WARN with RECONNECT. Without permission, any paired device gives
     * WARN with ENABLE, otherwise OFF with ENABLE. For example, granted but disconnected gives
     * WARN with RECONNECT whatever the device list holds.
     */
    fun renderNotificationStatus() {
        val ctx = context ?: return
        val granted = VitaBridgeNotificationWatchdog.hasNotificationListenerPermission(ctx)
        val connected = granted && VitaBridgeNotificationWatchdog.isListenerConnected()
        // Only whether the device list is empty matters here.
        val paired = !Collections.unmodifiableList(GBApplication.app().deviceManagerInstance.deviceList).isEmpty()
        val decision = when {
            granted && connected -> LampDecision(LampState.OK, LampLabel.RUNNING)
            granted -> LampDecision(LampState.WARN, LampLabel.RECONNECT)
            paired -> LampDecision(LampState.WARN, LampLabel.ENABLE)
            else -> LampDecision(LampState.OFF, LampLabel.ENABLE)
        }
        notificationLamp?.let {
            it.bind(decision)
        }
        notificationSummary?.apply {
            // Any state other than OK switches the summary to the repair hint in amber. The colour
            // is applied only while page is non-null.
            val active = decision.state === LampState.OK
            setText(if (active) R.string.vb_settings_notifications_hint else R.string.vb_settings_notifications_repair_hint)
            page?.let {
                setTextColor((it.ways as Context).getColor(if (active) R.color.vb_ink3 else R.color.vb_amber_ink))
            }
        }
    }

    /**
     * A sink counts as active only when it is enabled and its target string is non-blank. The
     * summary names which sinks are active, while the lamp follows its own priority order below.
     */
    fun renderOutlets() {
        val ctx = context ?: return
        val prefs = VitaBridgePrefs(ctx)
        val store = VitaBridgeHealthStore(ctx)
        val webhookConfigured = prefs.webhookUrl.isNotBlank()
        val safConfigured = prefs.safTreeUri.isNotBlank()
        val webhookActive = prefs.webhookEnabled && webhookConfigured
        val safActive = prefs.safEnabled && safConfigured
        val warnings = store.countActionNeededSinks(prefs)
        outletsSummary?.setText(
            when {
                webhookActive && safActive -> R.string.vb_settings_outlets_both
                webhookActive -> R.string.vb_settings_outlets_webhook
                safActive -> R.string.vb_settings_outlets_file
                else -> R.string.vb_settings_outlets_inactive
            },
        )
        // Priority order: any action-needed count gives WARN with that count, then an enabled sink
        // without a target gives WARN with UNCONFIGURED, then any configured enabled sink gives
        // OK, and otherwise OFF. For example, a webhook enabled with a blank URL, file output off
        // and no warnings gives the inactive summary and a WARN UNCONFIGURED lamp.
        val decision = when {
            warnings > 0 -> LampDecision(LampState.WARN, LampLabel.WARNING, warnings)
            (prefs.webhookEnabled && !webhookConfigured) ||
                (prefs.safEnabled && !safConfigured) -> LampDecision(LampState.WARN, LampLabel.UNCONFIGURED)
            (prefs.webhookEnabled && webhookConfigured) ||
                (prefs.safEnabled && safConfigured) -> LampDecision(LampState.OK, LampLabel.ENABLED)
            else -> LampDecision(LampState.OFF, LampLabel.DISABLED)
        }
        // Visibility is forced on at every render before the decision is bound.
        outletsLamp?.visibility = View.VISIBLE
        outletsLamp?.let {
            it.bind(decision)
        }
    }

    /**
     * Shows the profile avatar (or the default image when none is set) and the
     * height / weight / steps goal summary under the profile title.
     */
    fun renderProfile() {
        val b = _binding ?: return
        val ctx = requireContext()
        // The latest scale weight is synced into the profile first. When it is present, it can
        // replace the stored integer weight in the label.
        val scaleWeightKg = VitaBridgeHealthStore.syncLatestScaleWeightToProfile(ctx)
        val avatarDrawable = VitaBridgeProfileAvatarHelper.loadCircularDrawable(ctx)
        b.vbSettingsProfileAvatarImg.setImageDrawable(avatarDrawable)
        // Exactly one of the avatar image and the default placeholder is visible at a time.
        b.vbSettingsProfileAvatarImg.visibility = if (avatarDrawable != null) View.VISIBLE else View.GONE
        b.vbSettingsProfileAvatarDefault.visibility = if (avatarDrawable == null) View.VISIBLE else View.GONE

        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        prefs.getInt("activity_user_gender", 0)
        val heightCm = prefs.getInt("activity_user_height_cm", 175)
        val weightKg = prefs.getInt("activity_user_weight_kg", 70)
        prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        val stepsGoal = prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        // The scale weight is used only when it is non-null and the scale-sync check passes. It is
        // formatted with Locale.US, so its decimal separator does not follow the device locale.
        val weightLabel =
            if (scaleWeightKg != null && VitaBridgeHealthStore.isWeightSyncedFromScale(ctx)) {
                String.format(Locale.US, getString(R.string.vb_ui_s_d8d589be), scaleWeightKg)
            } else {
                "$weightKg kg"
            }
        // Goals below 1 fall back to 8000, and heights below 1 fall back to 175 below. The integer
        // formatter uses the default locale, so 12000 may appear as 12,000 or 12.000.
        val stepsLabel = NumberFormat.getIntegerInstance().format(if (stepsGoal >= 1) stepsGoal else 8000)
        b.vbSettingsProfileSub.text = getString(
            R.string.vb_settings_profile_summary,
            if (heightCm >= 1) heightCm else 175,
            weightLabel,
            stepsLabel,
        )
    }

    /**
     * Relies on the list order built in onViewCreated. Any distance other than imperial shows the
     * metric text, known weight values map to fixed abbreviations and others use their label, and
     * any temperature other than fahrenheit shows Celsius. For example, imperial, pound and
     * fahrenheit give the imperial text, lb and ℉.
     */
    fun unitsSummary(choices: List<PreferenceChoices>): String {
        val distance = choices[0]
        val weight = choices[1]
        val temperature = choices[2]
        val system =
            if (distance.value == "imperial") {
                getString(R.string.vb_settings_unit_imperial_short)
            } else {
                getString(R.string.vb_settings_unit_metric_short)
            }
        val weightShort =
            when (weight.value) {
                "pound" -> "lb"
                "stone" -> "st"
                "kilogram" -> "kg"
                else -> weight.label
            }
        val temperatureShort = if (temperature.value == "fahrenheit") "℉" else "℃"
        return getString(
            R.string.vb_settings_theme_static_summary,
            system,
            weightShort,
            temperatureShort,
        )
    }

    fun revealSearchResult(entry: Entry) {
        // The weather interval row applies only when built-in weather is on. Otherwise a toast
        // explains this and the automatic-weather row is revealed instead.
        val entry =
            if (entry == Entry.WEATHER_INTERVAL && !prefs.getBoolean("vitabridge_builtin_weather", false)) {
                Toast.makeText(requireContext(), R.string.vb_settings_weather_enable_interval, Toast.LENGTH_SHORT).show()
                Entry.WEATHER_AUTO
            } else {
                entry
            }
        // An entry with no remembered row, or a search result arriving after the view is gone,
        // reveals nothing.
        searchRows[entry]?.let { page?.reveal(it) }
    }

    fun select(
        title: String,
        labels: List<String>,
        selected: Int,
        onSelected: (Int) -> Unit,
    ) {
        // Wraps the plain labels as choice items with a null second value and passes the chosen
        // index unchanged to onSelected.
        val ctx = requireContext()
        VitaBridgeDialogs.showSingleChoice(
            ctx,
            title,
            labels.map { VitaBridgeDialogs.ChoiceItem(it, null) },
            selected,
        ) { onSelected(it) }
    }

    companion object {
        /** The titles of the unit pickers, in the order of the unit choices: distance, weight, temperature. */
        val UNIT_TITLES = listOf(R.string.vb_ui_s_c56afacf, R.string.vb_ui_s_38161bc2, R.string.vb_ui_s_1afffb44)
    }
}

/**
 * Refreshes the status lamps that need slower checks: Health Connect (its permissions against the
 * ones the app asks for) and keep-alive (the automatic and manual steps still pending).
 */
suspend fun refreshStatus(context: Context, fragment: VitaBridgeSettingsTabFragment) {
    val health = withContext(Dispatchers.IO) {
        val required = HealthConnectPermissionManager.getRequiredHealthConnectPermissions(context)
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            LampDecision(LampState.OFF, LampLabel.UNAVAILABLE)
        } else {
            val granted = HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
            val count = required.count { it in granted }
            when (count) {
                0 -> LampDecision(LampState.WARN, LampLabel.NOT_GRANTED)
                required.size -> LampDecision(LampState.OK, LampLabel.ALL_GRANTED)
                else -> LampDecision(LampState.WARN, LampLabel.PARTIAL, count, required.size)
            }
        }
    }
    fragment.healthLamp?.bind(health)
    val keepAlive = VitaBridgeDialogs.evaluateSummary(context)
    fragment.keepAliveLamp?.bind(
        when {
            keepAlive.autoPendingCount > 0 -> LampDecision(LampState.WARN, LampLabel.AUTO_PENDING, keepAlive.autoPendingCount)
            keepAlive.manualPendingCount > 0 -> LampDecision(LampState.WARN, LampLabel.MANUAL_PENDING, keepAlive.manualPendingCount)
            else -> LampDecision(LampState.OK, LampLabel.ALL_READY)
        },
    )
}
