/*
 * Lets the user add or edit one regex text-replacement rule for a single app's notifications,
 * picked by the package name and list index passed in the intent. Every change to the pattern,
 * replacement, sample, target or ignore-case control runs refresh(), which rebuilds a
 * NotificationAppReplacement from the widgets via current(), checks it, previews it on the sample
 * text and shows the save button only when the rule is valid. save() reloads the stored rules,
 * puts the rule in place, writes them and closes the screen.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.os.Bundle
import android.view.MenuItem
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppReplacement
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppReplacementTarget
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRules
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.vitabridge.databinding.ActivityNotificationAppReplacementBinding
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class NotificationAppReplacementActivity : AbstractGBActivity() {
    /**
     * -1 means a new rule; otherwise it is the position in the app's replacement list being
     * edited.
     */
    private var index = -1
    private lateinit var appPackageName: String
    private lateinit var binding: ActivityNotificationAppReplacementBinding
    /**
     * Ties each target value to its toggle button id, read by current() and written by show().
     */
    private val targetButtons = mapOf(
        NotificationAppReplacementTarget.TITLE to R.id.notification_app_replacement_target_title,
        NotificationAppReplacementTarget.BODY to R.id.notification_app_replacement_target_body,
        NotificationAppReplacementTarget.BOTH to R.id.notification_app_replacement_target_both,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a package name there is no rule list to edit, so the activity closes before
        // inflating any layout.
        appPackageName = intent.getStringExtra("packageName") ?: run {
            finish()
            return
        }
        index = intent.getIntExtra("index", -1)

        binding = ActivityNotificationAppReplacementBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(if (index == -1) R.string.notification_apps_add_text_replacement else R.string.notification_apps_edit_text_replacement)
        supportActionBar?.subtitle = intent.getCharSequenceExtra("title")

        binding.notificationAppReplacementPattern.doAfterTextChanged { refresh() }
        binding.notificationAppReplacementReplacement.doAfterTextChanged { refresh() }
        binding.notificationAppReplacementSample.doAfterTextChanged { refresh() }

        binding.notificationAppReplacementTarget.addOnButtonCheckedListener { _, _, _ -> refresh() }
        binding.notificationAppReplacementIgnoreCase.setOnCheckedChangeListener { _, _ -> refresh() }

        binding.fabSave.setOnClickListener { save() }

        // On recreation the fields already hold the user's input, so only the errors, preview and
        // save button are recomputed.
        if (savedInstanceState != null) {
            refresh()
        } else if (index == -1) {
            show(NotificationAppReplacement("", "", NotificationAppReplacementTarget.BOTH, false, true))
        } else {
            lifecycleScope.launch {
                // If the index is past the end of the stored list, nothing is shown and the form
                // stays empty.
                NotificationAppRules.load(appPackageName).replacements.getOrNull(index)?.let(::show)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun save() {
        val pattern = current()
        lifecycleScope.launch {
            val rules = NotificationAppRules.load(appPackageName)
            // An index at or past the list's end appends instead of replacing, so a rule removed
            // in the meantime is added again rather than failing.
            if (index == -1 || index >= rules.replacements.size) {
                rules.replacements.add(pattern)
            } else {
                rules.replacements[index] = pattern
            }
            // The rules are loaded fresh inside the coroutine, so the write starts from what is
            // currently stored plus this one change.
            rules.write()
            finish()
        }
    }

    private fun refresh() {
        val current = current()
        val replacement = current.replacement
        val pattern = current.pattern
        val sample = binding.notificationAppReplacementSample.text?.toString() ?: ""

        // An empty pattern gets no error message but still hides the save button below.
        val patternError = if (pattern.isNotEmpty()) {
            try {
                Pattern.compile(pattern)
                null
            } catch (ex: PatternSyntaxException) {
                ex.description
            }
        } else null

        val match = if (patternError == null) NotificationAppRules.compile(0, pattern, current.ignoreCase) else null

        // The empty alternative always matches, so the replacement's group references get checked
        val error = if (match != null) {
            try {
                // For example, pattern "(a)" with replacement "$2" becomes "(?:(a))|", which has
                // one group, so replaceAll throws IndexOutOfBoundsException, while a replacement
                // ending in a lone backslash throws IllegalArgumentException.
                Pattern.compile("(?:$pattern)|").matcher("").replaceAll(replacement)
                null
            } catch (ex: IllegalArgumentException) {
                ex.message ?: ex.toString()
            } catch (ex: IndexOutOfBoundsException) {
                ex.message ?: ex.toString()
            }
        } else null

        // When the rule can't be applied, the preview just repeats the sample unchanged.
        val result = if (match != null && error == null) match.matcher(sample).replaceAll(replacement) else sample

        binding.notificationAppReplacementPatternLayout.error = patternError
        binding.notificationAppReplacementReplacementLayout.error = error
        binding.notificationAppReplacementResult.text = result

        // Save is offered only for a non-empty pattern that compiles and a replacement whose group
        // references are valid.
        if (pattern.isNotEmpty() && patternError == null && error == null) {
            binding.fabSave.show()
        } else {
            binding.fabSave.hide()
        }
    }

    /**
     * If the checked button id matches no entry in targetButtons, the target falls back to BOTH.
     */
    private fun current(): NotificationAppReplacement {
        return NotificationAppReplacement(
            binding.notificationAppReplacementPattern.text?.toString() ?: "",
            binding.notificationAppReplacementReplacement.text?.toString() ?: "",
            targetButtons.entries.firstOrNull {
                it.value == binding.notificationAppReplacementTarget.checkedButtonId
            }?.key ?: NotificationAppReplacementTarget.BOTH,
            binding.notificationAppReplacementIgnoreCase.isChecked,
            binding.notificationAppReplacementEnabled.isChecked,
        )
    }

    /**
     * Each setter may fire its listener while the form is only partly filled, and a setter that
     * doesn't change the value fires none, so refresh runs once more after all fields are set.
     */
    private fun show(it: NotificationAppReplacement) {
        binding.notificationAppReplacementPattern.setText(it.pattern)
        binding.notificationAppReplacementReplacement.setText(it.replacement)
        binding.notificationAppReplacementTarget.check(targetButtons.getValue(it.target))
        binding.notificationAppReplacementIgnoreCase.isChecked = it.ignoreCase
        binding.notificationAppReplacementEnabled.isChecked = it.enabled
        refresh()
    }
}
