/*
 * Builds the app's dialogs, pickers, cards and small styled views in code, and answers status
 * questions about Health Connect reads and keep-alive permissions. The dialog helpers create a
 * VitaBridgeDialogsBuilder, add content, choices or inputs, then actions, and return or show its
 * dialog, so content has to be added before the action row. Picker helpers share setRange, wheel
 * and wheelRow, and keep their preview text in step through value listeners. The suspend helpers
 * are meant to run from a coroutine, such as the fragment lifecycle scope used for the Health
 * Connect read status.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.coroutineScope
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.google.android.material.card.MaterialCardView
import java.text.DateFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.preferences.HealthConnectPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthReader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeDialogs {

    /**
     * Returns a secondary-tone row capsule that runs callback when tapped; it is not attached to
     * any parent.
     */
    @JvmStatic
    fun actionPill(context: Context, text: CharSequence, callback: () -> Unit) =
        VitaBridgeButtons.rowCapsule(context, text, VitaBridgeButtons.Tone.SECONDARY, onClick = callback)

    /**
     * Zero width with weight 1 splits the row evenly among wheels, so two or three wheels get
     * equal widths whatever their content, with a small gap on each side.
     */
    @JvmStatic
    fun addWheel(content: LinearLayout, picker: NumberPicker) {
        content.addView(
            picker,
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = VitaBridgeUi.dp(content.context, 4)
                marginEnd = VitaBridgeUi.dp(content.context, 4)
            },
        )
    }

    /**
     * The content fills the card's width and wraps its height.
     */
    @JvmStatic
    fun card(c: Context, content: LinearLayout): MaterialCardView =
        VitaBridgeSurfaces.card(c, VitaBridgeSurfaces.Level.SURFACE, radiusDp = 12)
            .apply { addView(content, -1, -2) }

    /**
     * Folds any year, month and day into a real date and then into [min, max]. For example, 2023,
     * 2, 31 becomes 2023-02-28, and month 14 becomes December. If both bounds are given with min
     * after max, require throws IllegalArgumentException.
     */
    @JvmStatic
    internal fun clampDateToBounds(year: Int, month: Int, day: Int, min: LocalDate?, max: LocalDate?): LocalDate {
        require(min == null || max == null || min <= max)
        // The year is clamped before YearMonth.of, because YearMonth.of and LocalDate.of throw on
        // values out of range.
        val safeYear = year.coerceIn(1, LocalDate.MAX.year)
        val safeMonth = month.coerceIn(1, 12)
        val date = LocalDate.of(
            safeYear,
            safeMonth,
            day.coerceIn(1, YearMonth.of(safeYear, safeMonth).lengthOfMonth()),
        )
        // The bounds are checked after the date is made valid, so a clamped result is always a
        // bound itself, not an adjusted day.
        if (min != null && date < min) return min
        if (max != null && date > max) return max
        return date
    }

    /**
     * Vertical stack whose children may draw outside its bounds and padding, for example shadows
     * or elevated cards.
     */
    @JvmStatic
    fun column(c: Context): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }

    /** Narrows the month and day wheels to the allowed range for [date] and shows it in [preview]. */
    @JvmStatic
    fun updateDatePicker(
        yearPicker: NumberPicker,
        min: LocalDate,
        max: LocalDate,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        preview: TextView,
        date: LocalDate,
    ) {
        // The date is expected to lie within [min, max] already, for example after
        // clampDateToBounds, or setRange would be given a value outside the wheel's range.
        val year = date.year
        val month = date.monthValue
        setRange(yearPicker, min.year, max.year, year)
        // Months are narrowed only in the boundary years. With min 2023-05-10, max 2025-03-20 and
        // a date in 2023, the month wheel offers 5..12, in 2024 it offers 1..12, and in 2025 it
        // offers 1..3.
        setRange(
            monthPicker,
            if (year == min.year) min.monthValue else 1,
            if (year == max.year) max.monthValue else 12,
            month,
        )
        // Days are narrowed only in the boundary month. With the same bounds, May 2023 offers
        // 10..31 and March 2025 offers 1..20. Other months run up to their real length.
        setRange(
            dayPicker,
            if (year == min.year && month == min.monthValue) min.dayOfMonth else 1,
            if (year == max.year && month == max.monthValue) max.dayOfMonth else YearMonth.of(year, month).lengthOfMonth(),
            date.dayOfMonth,
        )
        // Locale.ROOT keeps ASCII digits in the ISO-style preview, whatever the user's locale.
        preview.text = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, date.dayOfMonth)
    }

    /**
     * Intent for the settings group screen. The device address extra is added only when an address
     * is given, so receivers must accept its absence.
     */
    @JvmStatic
    fun createIntent(
        context: Context,
        mode: String,
        address: String?,
    ): Intent =
        Intent(context, VitaBridgeSettingsGroupActivity::class.java)
            .putExtra("vb_settings_group_mode", mode)
            .apply {
                address?.let { putExtra("vb_settings_group_device_address", it) }
            }

    /**
     * Hour and minute wheel dialog with a live preview. In 12-hour mode a third AM/PM wheel is
     * added. onPicked always receives a 24-hour hour from 0 to 23 and a minute.
     */
    @JvmStatic
    fun createTimePickerDialog(
        context: Context,
        title: CharSequence?,
        hour: Int,
        minute: Int,
        is24Hour: Boolean,
        positiveText: CharSequence,
        negativeText: CharSequence,
        onPicked: (Int, Int) -> Unit,
    ): VitaBridgeDialogsDirectionDialog {
        val builder = VitaBridgeDialogsBuilder(context, title)
        val dialog = builder.dialog
        val preview = pickerPreview(context)
        // The hour wheel pads to two digits only in 24-hour mode, so 12-hour mode shows 1..12
        // without a leading zero.
        val hourPicker = wheel(context, R.string.vb_dialog_hour, is24Hour)
        val minutePicker = wheel(context, R.string.vb_dialog_minute, true)
        // The AM/PM labels come from the first configured locale of the resources, so they match
        // the app's language and not only the system default.
        val amPmStrings = DateFormatSymbols.getInstance(context.resources.configuration.locales[0]).amPmStrings
        val periodPicker: NumberPicker? =
            if (is24Hour) {
                null
            } else {
                wheel(context, R.string.vb_dialog_day_period, false).also {
                    // The range 0..1 is set before displayedValues, so the two AM/PM strings line
                    // up with the values 0 and 1.
                    setRange(it, 0, 1, 0)
                    it.displayedValues = amPmStrings
                }
            }

        // In 12-hour mode the hour wheel shows 1..12 and the period wheel adds 12 for PM.
        fun selectedHour(): Int =
            if (periodPicker == null) hourPicker.value else periodPicker.value * 12 + hourPicker.value % 12

        fun refreshPreview() {
            preview.text =
                if (periodPicker == null) {
                    String.format(
                        Locale.ROOT,
                        "%02d:%02d",
                        selectedHour().coerceIn(0, 23),
                        minutePicker.value.coerceIn(0, 59),
                    )
                } else {
                    String.format(
                        Locale.ROOT,
                        "%d:%02d %s",
                        hourPicker.value,
                        minutePicker.value,
                        amPmStrings[periodPicker.value],
                    )
                }
        }

        // Pushes a 24-hour time into the wheels, clamping out-of-range input first. It refreshes
        // the preview itself, because setting values in code does not go through the change
        // listeners.
        fun update(newHour: Int, newMinute: Int) {
            val safeHour = newHour.coerceIn(0, 23)
            if (periodPicker == null) {
                setRange(hourPicker, 0, 23, safeHour)
            } else {
                // Maps 0..23 to 1..12. Hour 0 gives (0+11)%12+1 = 12 with period 0 (AM), and hour
                // 13 gives 24%12+1 = 1 with period 1 (PM).
                setRange(hourPicker, 1, 12, (safeHour + 11) % 12 + 1)
                periodPicker.value = safeHour / 12
            }
            setRange(minutePicker, 0, 59, newMinute.coerceIn(0, 59))
            refreshPreview()
        }

        // The colon is decorative and is hidden from accessibility, because each wheel already
        // announces its own label.
        val row = wheelRow(context)
        addWheel(row, hourPicker)
        row.addView(label(context, ":", 18f, R.color.vb_ink, true).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        addWheel(row, minutePicker)
        if (periodPicker != null) addWheel(row, periodPicker)
        val previewHolder: ViewGroup = LinearLayout(context)
        previewHolder.addView(preview)
        // The preview sits above the wheel row. Content is added before the actions, which are
        // added last.
        builder.addContent(previewHolder, 10)
        builder.addContent(row, 12)
        // The initial values are applied before the listeners are attached, then every wheel keeps
        // the preview in step.
        update(hour, minute)
        arrayOf(hourPicker, minutePicker, periodPicker).filterNotNull().forEach { picker ->
            picker.setOnValueChangedListener { _, _, _ -> refreshPreview() }
        }
        // The selection is exposed as a 24-hour pair for the dialog to save, and restoring goes
        // back through update, so the 12-hour split is recomputed.
        dialog.savePicker = { selectedHour() to minutePicker.value }
        dialog.restorePicker = { (savedHour, savedMinute) -> update(savedHour, savedMinute) }
        builder.addActions(
            negativeText,
            positiveText,
            onPositive = { onPicked(selectedHour(), minutePicker.value) },
        )
        return dialog
    }

    /** Counts the manual keep-alive steps the user has not confirmed yet. */
    @JvmStatic
    fun evaluateManualPendingCount(context: Context): Int {
        // Each unconfirmed flag counts once, so the result is 0, 1 or 2. A flag that was never
        // written counts as pending.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return listOf(
            prefs.getBoolean("vitabridge_keepalive_autostart_confirmed", false),
            prefs.getBoolean("vitabridge_keepalive_recents_lock_confirmed", false),
        ).count { !it }
    }

    /**
     * Small leaf-tinted status pill with a minimum height, for permission rows that are already
     * granted.
     */
    @JvmStatic
    fun grantedPill(c: Context, text: CharSequence): TextView =
        label(c, text, 12.5f, R.color.vb_leaf_ink, true).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            minimumHeight = VitaBridgeUi.dp(c, 32)
            setBackgroundResource(R.drawable.vb_bg_pill_leaf_tint)
            setPadding(
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 5),
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 5),
            )
        }

    /**
     * Bold label marked as an accessibility heading, so screen readers can jump between sections.
     */
    @JvmStatic
    fun heading(context: Context, text: CharSequence): TextView =
        label(context, text, 15f, R.color.vb_ink, true).apply {
            ViewCompat.setAccessibilityHeading(this, true)
        }

    /**
     * Intent for the watchface screen. Both extras are always set, and library selects which
     * variant the receiver opens.
     */
    @JvmStatic
    fun intent(context: Context, address: String, library: Boolean): Intent =
        Intent(context, VitaBridgeWatchfaceActivity::class.java)
            .putExtra("address", address)
            .putExtra("library", library)

    /**
     * The polite live region lets screen readers announce preview changes as the wheels move,
     * without interrupting.
     */
    @JvmStatic
    fun pickerPreview(c: Context): TextView =
        label(c, "", 16f, R.color.vb_teal_ink, true).apply {
            setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
            setPadding(
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 6),
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 6),
            )
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

    /**
     * Fills the read-status summary in the background. The coroutine is tied to the fragment
     * lifecycle, so it is cancelled with it. If the preference key is absent it does nothing.
     */
    @JvmStatic
    fun refreshReadDirectionStatus(fragment: HealthConnectPreferencesActivity.HealthConnectPreferencesFragment) {
        val preference = fragment.findPreference<Preference>("vb_hc_read_status") ?: return
        fragment.lifecycle.coroutineScope.launch {
            preference.summary = buildReadStatusText(fragment.requireContext())
        }
    }

    /**
     * An exact code match wins. Otherwise a null or unknown code falls back to Simplified Chinese
     * for a zh locale and to English for every other locale.
     */
    fun resolve(code: String?, locale: Locale = Locale.getDefault()): VitaBridgeLanguageOptions.Option =
        VitaBridgeLanguageOptions.Option.entries.firstOrNull { it.code == code }
            ?: if (locale.language == "zh") {
                VitaBridgeLanguageOptions.Option.SIMPLIFIED_CHINESE
            } else {
                VitaBridgeLanguageOptions.Option.ENGLISH
            }

    /**
     * Turning wrap off after the range is set keeps the wheels from wrapping around at their ends,
     * for example from 59 to 00.
     */
    @JvmStatic
    fun setRange(picker: NumberPicker, min: Int, max: Int, value: Int) {
        // Raise the maximum first so a minimum above the old maximum is accepted.
        if (min > picker.maxValue) picker.maxValue = max
        picker.minValue = min
        picker.maxValue = max
        picker.wrapSelectorWheel = false
        picker.value = value
    }

    /**
     * NumberPicker styled through a theme overlay. label is a string resource used as the content
     * description of the wheel and of its inner text field.
     */
    @JvmStatic
    fun wheel(c: android.content.Context, label: Int, twoDigits: Boolean): NumberPicker {
        val themed = android.view.ContextThemeWrapper(c, R.style.ThemeOverlay_VitaBridge_DialogWheel)
        val np = NumberPicker(themed)
        val labelText = c.getText(label)
        np.contentDescription = labelText
        // Blocking descendant focus keeps the inner text field from taking focus, so values change
        // by scrolling, not by typing.
        np.descendantFocusability =
            android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
        np.isVerticalScrollBarEnabled = false
        // The framework does not save this wheel's state with its parent. Callers restore values
        // themselves, as the time picker does with savePicker and restorePicker.
        np.isSaveFromParentEnabled = false
        // For example, 5 is shown as "05". Locale.ROOT keeps ASCII digits.
        if (twoDigits) np.setFormatter { v -> "%02d".format(java.util.Locale.ROOT, v) }
        // Finds the picker's inner EditText child, if there is one, so accessibility can describe
        // it. When there is none, this step is skipped.
        val edit = (0 until np.childCount)
            .map { np.getChildAt(it) }
            .firstOrNull { it is android.widget.EditText } as? android.widget.EditText
        edit?.let {
            androidx.core.view.ViewCompat.setAccessibilityDelegate(
                it,
                object : androidx.core.view.AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: android.view.View,
                        info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat,
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // The inner field is reported as a button carrying the wheel's label, so
                        // screen readers do not announce it as editable text.
                        info.className = android.widget.Button::class.java.name
                        info.contentDescription = labelText
                    }
                },
            )
        }
        return np
    }

    /**
     * Rounded, sunk-colored row for wheels. Forcing left-to-right keeps hour, colon, minute and
     * period in this order in right-to-left locales.
     */
    @JvmStatic
    fun wheelRow(c: Context): LinearLayout =
        LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            background = GradientDrawable().apply {
                cornerRadius = VitaBridgeUi.dp(c, 16).toFloat()
                setColor(c.getColor(R.color.vb_sunk))
            }
            setPadding(VitaBridgeUi.dp(c, 6), 0, VitaBridgeUi.dp(c, 6), 0)
        }

    /**
     * Returns a one-line summary of granted read permissions and of background reading. A null
     * client yields the unavailable string, and a failed permission query counts as nothing
     * granted.
     */
    suspend fun buildReadStatusText(context: Context): String {
        val client = healthConnectInit(context)
            ?: return context.getString(R.string.vb_r2_hc_unavailable)
        val granted: Set<String> =
            runCatching { client.permissionController.getGrantedPermissions() }.getOrDefault(emptySet())
        val recordTypes = VitaBridgeHealthReader.SUPPORTED_RECORD_TYPES
        val total = recordTypes.size
        // Counts the supported record types whose read permission is granted. For example, 5 of 12
        // types gives the format arguments 5 and 12.
        val grantedCount = recordTypes.count { HealthPermission.getReadPermission(it) in granted }
        val backgroundAvailable = runCatching {
            client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
        // If background reading is not an available feature, it is reported as not required,
        // before any permission check. Otherwise the background read permission decides between
        // enabled and tap to enable.
        val backgroundStatus =
            when {
                !backgroundAvailable -> context.getString(R.string.vb_r2_hc_bg_not_required)
                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in granted ->
                    context.getString(R.string.vb_r2_hc_bg_enabled)
                else -> context.getString(R.string.vb_r2_hc_bg_disabled_tap)
            }
        return context.getString(R.string.vb_r2_hc_read_status_format, grantedCount, total, backgroundStatus)
    }

    /**
     * Collects the keep-alive checks into one CheckStatus. The notification listener counts as
     * bound only when its permission is granted as well.
     */
    suspend fun evaluateFull(context: Context): VitaBridgeKeepAliveHelper.CheckStatus {
        val bluetoothOk = GBPermission.BLUETOOTH.isGranted(context)
        val listenerOk = VitaBridgeNotificationWatchdog.hasNotificationListenerPermission(context)
        val listenerBound = listenerOk && VitaBridgeNotificationWatchdog.isListenerConnected()
        val postNotificationsOk =
            if (Build.VERSION.SDK_INT >= 33) {
                ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") ==
                    PackageManager.PERMISSION_GRANTED
            } else {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        val batteryOk = GBPermission.BATTERY_OPTIMIZATION.isGranted(context)
        val status = VitaBridgeKeepAliveHelper.CheckStatus(
            bluetoothOk,
            listenerOk,
            postNotificationsOk,
            batteryOk,
            true,
            listenerBound,
        )
        // Runs on the IO dispatcher. Below API 28 there is no background restriction check, so the
        // app counts as unrestricted there, and a missing ActivityManager also counts as
        // unrestricted.
        val backgroundUnrestricted = withContext(Dispatchers.IO) {
            Build.VERSION.SDK_INT < 28 ||
                context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted != true
        }
        // Rebuilds the status with the measured background result in place of the fifth value of
        // the first status, which was always true.
        return VitaBridgeKeepAliveHelper.CheckStatus(
            status.bluetoothOk,
            status.notificationListenerOk,
            status.postNotificationsOk,
            status.batteryOptimizationIgnored,
            backgroundUnrestricted,
            status.notificationListenerBound,
        )
    }

    /**
     * Combines the pending count of the automatic checks with the count of unconfirmed manual
     * steps.
     */
    suspend fun evaluateSummary(context: Context): VitaBridgeKeepAliveHelper.KeepAliveSummary {
        val pendingCount = evaluateFull(context).pendingCount
        return VitaBridgeKeepAliveHelper.KeepAliveSummary(pendingCount, evaluateManualPendingCount(context))
    }

    /**
     * Reads the "language" key from the default preferences file and resolves it, so a missing
     * value still gives a fallback label.
     */
    fun selectedLabel(context: Context): String =
        resolve(
            context.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), Context.MODE_PRIVATE)
                .getString("language", null),
        ).label

    /**
     * Language chooser that preselects the current option. A tap saves the chosen code and
     * recreates the activity so the new language is applied.
     */
    fun showPicker(
        activity: Activity,
        title: CharSequence,
    ) {
        val options = VitaBridgeLanguageOptions.Option.entries
        // Choices are built in enum order, so the tapped index maps straight back to
        // options[index] and the saved selection to its ordinal.
        val choices = options.mapTo(ArrayList(options.size)) { VitaBridgeDialogsChoiceItem(it.label, null) }
        val prefs = activity.getSharedPreferences(
            PreferenceManager.getDefaultSharedPreferencesName(activity),
            Context.MODE_PRIVATE,
        )
        showSingleChoice(
            activity,
            title,
            choices,
            resolve(prefs.getString("language", null)).ordinal,
        ) { index ->
            prefs.edit().putString("language", options[index].code).apply()
            activity.recreate()
        }
    }
}
