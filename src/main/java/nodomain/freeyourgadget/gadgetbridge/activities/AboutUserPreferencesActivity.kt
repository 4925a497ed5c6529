/*
 * Builds the user profile settings screen: the activity only sets its title, while the nested
 * fragment inflates the profile preferences, adds an avatar entry to the personal category, and
 * wires change listeners and numeric input types. An image chosen through the content-picker
 * launcher is decoded, downsampled, center-cropped, scaled and written as JPEG to the helper's
 * avatar file. The fragment then refreshes the avatar preference from that file. The avatarPref
 * field links the added entry to refreshAvatarPreference, which rebuilds its summary and icon.
 * Weight is synced from the latest scale reading on creation and on every resume, and its summary
 * shows whether it came from the scale or from a manual edit.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeBottomSheet
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager

import java.io.FileOutputStream
import java.util.Locale

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeProfileAvatarHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSurfaces
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.addDivider
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.row

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hosts the profile fragment and only overrides onCreate, setting the title after the base class
 * has done its setup.
 */
open class AboutUserPreferencesActivity : AbstractSettingsActivityV2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.vb_settings_profile)
    }

    override fun newFragment() = AboutUserPreferencesFragment()

    open class AboutUserPreferencesFragment : AbstractPreferenceFragment() {

        /**
         * Assigned in onCreatePreferences; since it is lateinit, launching it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var avatarPickerLauncher: ActivityResultLauncher<String>
        /**
         * Stays null when the personal category is missing, and refreshAvatarPreference then
         * returns without doing anything.
         */
        var avatarPref: Preference? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.about_user, rootKey)
            // Registered during onCreatePreferences, which runs inside the fragment's onCreate, so
            // registration happens before the fragment starts, as the Activity Result API
            // requires.
            avatarPickerLauncher = registerForActivityResult(
                ActivityResultContracts.GetContent()
            ) { uri ->
                if (uri == null || context == null) return@registerForActivityResult
                val ctx = requireContext()
                // ok is true only when a bitmap was decoded and written; any exception from
                // decoding, cropping or writing is logged and gives false.
                val ok = try {
                    val resolver = ctx.contentResolver
                    // First pass only reads the image dimensions.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // With inJustDecodeBounds set, no pixels are allocated and only outWidth and
                    // outHeight are filled; a missing stream or unreadable image leaves them
                    // non-positive, so decoded becomes null below.
                    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                    val decoded = if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        null
                    } else {
                        // Downsample by powers of two while both sides stay above 512 px.
                        var sampleSize = 1
                        // Example: a 4000x3000 image gives 2000x1500, then 1000x750, then 500x375,
                        // so sampleSize ends at 8; because the loop stops once either side would
                        // fall to 512 or less, the shorter side roughly stays above 256.
                        while (bounds.outWidth / sampleSize > 512 && bounds.outHeight / sampleSize > 512) {
                            sampleSize *= 2
                        }
                        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                        // A fresh stream is opened because the bounds pass already consumed the
                        // first one.
                        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
                    }
                    if (decoded == null) {
                        false
                    } else {
                        // Center-crop to a square and scale it to 256x256.
                        val side = minOf(decoded.width, decoded.height)
                        // Example: for a 500x375 bitmap, side is 375, the x offset is (500-375)/2
                        // = 62 and the y offset is 0.
                        var avatarBitmap = Bitmap.createBitmap(
                            decoded,
                            (decoded.width - side) / 2,
                            (decoded.height - side) / 2,
                            side,
                            side
                        )
                        // createBitmap can return the source itself when the crop covers it
                        // entirely, so the identity check keeps the result from being recycled.
                        if (avatarBitmap !== decoded) decoded.recycle()
                        // A 375-pixel square is scaled to 256 with filtering; an exact 256 square
                        // skips scaling.
                        if (side != 256) {
                            val scaled = Bitmap.createScaledBitmap(avatarBitmap, 256, 256, true)
                            // Same identity guard as above, since createScaledBitmap may return
                            // its input unchanged.
                            if (scaled !== avatarBitmap) avatarBitmap.recycle()
                            avatarBitmap = scaled
                        }
                        // Overwrites the helper's avatar file with JPEG data at quality 90;
                        // refreshAvatarPreference later reads this file, not the bitmap.
                        FileOutputStream(VitaBridgeProfileAvatarHelper.avatarFile(ctx)).use { out ->
                            avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                            out.flush()
                        }
                        // The bitmap is no longer needed once written, because every later use
                        // loads the file.
                        avatarBitmap.recycle()
                        true
                    }
                } catch (e: Exception) {
                    VitaBridgeProfileAvatarHelper.LOG.warn("Failed saving custom profile avatar from {}", uri, e)
                    false
                }
                // The summary and icon are refreshed before the toast, so the preference already
                // shows the new avatar.
                if (ok) {
                    refreshAvatarPreference()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.vb_r3_ar_avatar_updated),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.vb_r3_ar_avatar_load_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Retitle the personal category and add a profile avatar
            // preference at its top, with a thumbnail icon and summary.
            val personalCat = findPreference<androidx.preference.PreferenceCategory>("pref_category_activity_personal")
            // If the category is missing, no avatar entry is added and avatarPref stays null.
            personalCat?.let { cat ->
                cat.title = getString(R.string.vb_r3_ar_basic_info_title)
                val avatar = Preference(requireContext()).apply {
                    key = "vitabridge_profile_avatar"
                    order = -1  // force to top of category
                    title = getString(R.string.vb_r3_ar_profile_avatar_title)
                    setOnPreferenceClickListener {
                        // Returning true marks the click handled even when the fragment is
                        // detached.
                        if (context == null) return@setOnPreferenceClickListener true
                        val ctx = requireContext()
                        val customFile = VitaBridgeProfileAvatarHelper.avatarFile(ctx)
                        // A zero-length file counts as no custom avatar, matching the test in
                        // refreshAvatarPreference.
                        val hasCustom = customFile.exists() && customFile.length() > 0L
                        if (hasCustom) {
                            // Show a bottom sheet offering to pick a new image or reset to the default.
                            val sheet = VitaBridgeBottomSheet.create(
                                requireContext(),
                                getString(R.string.vb_r3_ar_profile_avatar_title)
                            )
                            // The pair's first view is placed in the sheet body, and the second
                            // receives the two rows and the divider.
                            val (wrap, parent) = VitaBridgeSurfaces.cardContainer(
                                requireContext(), VitaBridgeSurfaces.Level.NESTED
                            )
                            parent.addView(
                                row(
                                    requireContext(),
                                    getString(R.string.vb_r3_ar_avatar_choose_gallery),
                                ) {
                                    // The sheet is dismissed before the picker opens, so it is not
                                    // left behind when the picker result returns.
                                    sheet.dialog.dismiss()
                                    avatarPickerLauncher.launch("image/*")
                                }.root
                            )
                            parent.addDivider()
                            parent.addView(
                                row(
                                    requireContext(),
                                    getString(R.string.vb_r3_ar_avatar_reset_default),
                                ) {
                                    sheet.dialog.dismiss()
                                    // return@row leaves only this click lambda; the sheet is
                                    // already dismissed either way.
                                    if (context == null) return@row
                                    val f = VitaBridgeProfileAvatarHelper.avatarFile(requireContext())
                                    // With the file gone, refreshAvatarPreference falls back to
                                    // the default summary and person icon.
                                    if (f.exists()) f.delete()
                                    refreshAvatarPreference()
                                    Toast.makeText(
                                        requireContext(),
                                        getString(R.string.vb_r3_ar_avatar_restored),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }.root
                            )
                            // The container is attached after all rows are in place, then the
                            // sheet is shown.
                            sheet.body.addView(wrap)
                            sheet.show()
                        } else {
                            // Without a custom avatar there is nothing to reset, so the picker
                            // opens directly.
                            avatarPickerLauncher.launch("image/*")
                        }
                        true
                    }
                }
                // Stored before refreshAvatarPreference runs, since that method reads avatarPref
                // to set the initial summary and icon.
                avatarPref = avatar
                cat.addPreference(avatar)
                refreshAvatarPreference()
            }

            val goalsCat = findPreference<androidx.preference.PreferenceCategory>("pref_category_targets")
            goalsCat?.summary = getString(R.string.vb_r3_ar_goals_summary)

            // The first flag sends the key through onSendConfiguration, and the second sends the
            // set_version broadcast; the last three keys only broadcast.
            addPreferenceHandlerFor("mi_user_alias", true, false)
            addPreferenceHandlerFor("activity_user_date_of_birth", true, false)
            addPreferenceHandlerFor("activity_user_height_cm", true, true)
            addPreferenceHandlerFor("activity_user_weight_kg", true, false)
            addPreferenceHandlerFor("activity_user_gender", true, false)
            addPreferenceHandlerFor("fitness_goal", true, true)
            addPreferenceHandlerFor("activity_user_calories_burnt", true, true)
            addPreferenceHandlerFor("activity_user_goal_weight_kg", true, true)
            addPreferenceHandlerFor("activity_user_goal_standing_hours", true, true)
            addPreferenceHandlerFor("activity_user_goal_fat_burn_time_minutes", true, true)
            addPreferenceHandlerFor("activity_user_goal_hydration_ml", true, true)
            addPreferenceHandlerFor("activity_user_sleep_duration_minutes", false, true)
            addPreferenceHandlerFor("activity_user_step_length_cm", false, true)
            addPreferenceHandlerFor("activity_user_distance_meters", false, true)

            setInputTypeFor("activity_user_height_cm", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_weight_kg", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("fitness_goal", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_goal_weight_kg", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_goal_standing_hours", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_goal_fat_burn_time_minutes", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_goal_hydration_ml", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_sleep_duration_minutes", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_calories_burnt", InputType.TYPE_CLASS_NUMBER)
            // activity_user_activetime_minutes gets a numeric input type but no change handler
            // above.
            setInputTypeFor("activity_user_activetime_minutes", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_step_length_cm", InputType.TYPE_CLASS_NUMBER)
            setInputTypeFor("activity_user_distance_meters", InputType.TYPE_CLASS_NUMBER)
            // Bind weight from the latest scale measurement with a
            // source-specific summary.
            syncAndBindVitaBridgeWeight()
        }

        /**
         * A key absent from the inflated XML is logged and skipped, leaving that preference
         * without a listener.
         */
        fun addPreferenceHandlerFor(key: String, sendConfiguration: Boolean, sendVersionBroadcast: Boolean) {
            val pref = findPreference<Preference>(key)
            if (pref == null) {
                LOG.warn("Could not find preference {}", key)
                return
            }
            // The listener runs before the new value is saved, and it always returns true, so
            // every edit is accepted and stored.
            pref.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _: Preference?, _: Any? ->
                // Mark manual weight edits.
                if ("activity_user_weight_kg" == key && context != null) {
                    val p = PreferenceManager.getDefaultSharedPreferences(
                        requireContext().applicationContext
                    )
                    p.edit().putLong("vitabridge_last_manual_weight_edit_ts", System.currentTimeMillis()).apply()
                }

                if (sendConfiguration) {
                    GBApplication.deviceService().onSendConfiguration(key)
                }

                if (sendVersionBroadcast) {
                    // The broadcast goes through LocalBroadcastManager, so only receivers in this
                    // app's process get it.
                    val versionRequest = Intent("nodomain.freeyourgadget.gadgetbridge.devices.devicemanager.action.set_version")
                    LocalBroadcastManager.getInstance(requireActivity().applicationContext).sendBroadcast(versionRequest)
                }

                true
            }
        }

        /**
         * Syncs the latest scale weight into the profile and binds a summary
         * provider that shows where the weight came from.
         */
        fun syncAndBindVitaBridgeWeight() {
            // Called from both onCreatePreferences and onResume; a detached fragment skips the
            // sync entirely.
            if (context == null) return

            // Runs first so that the shared preferences read below already hold the newest scale
            // weight.
            VitaBridgeHealthStore.syncLatestScaleWeightToProfile(requireContext())

            val weightPref = findPreference<EditTextPreference>("activity_user_weight_kg") ?: return
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // Falls back to the current text when the key is missing, and text is only assigned
            // when it differs, which avoids rewriting the same value.
            val profileWeight = prefs.getString("activity_user_weight_kg", weightPref.text)
            if (profileWeight != null && profileWeight != weightPref.text) {
                weightPref.text = profileWeight
            }

            // The provider is evaluated each time the summary is drawn, so it reflects the latest
            // sync state without rebinding.
            weightPref.summaryProvider = Preference.SummaryProvider<EditTextPreference> { pref ->
                val ctx = requireContext()
                val stored = pref.text
                val synced = androidx.preference.PreferenceManager
                    .getDefaultSharedPreferences(ctx.applicationContext)
                    .getFloat("vitabridge_last_synced_scale_weight_kg", 0f)
                // The scale value is shown only when flagged as synced and within 20 to 300 kg;
                // the default 0f fails the range and falls through, and 72.46 formats as 72.5 with
                // a dot regardless of locale.
                if (VitaBridgeHealthStore.isWeightSyncedFromScale(ctx) && synced in 20f..300f) {
                    ctx.getString(
                        R.string.vb_r2_dev_weight_summary_synced,
                        String.format(Locale.US, "%.1f", synced)
                    )
                } else if (!stored.isNullOrBlank()) {
                    // The stored text is shown exactly as the user typed it.
                    ctx.getString(R.string.vb_r2_dev_weight_summary_manual, stored)
                } else {
                    ctx.getString(R.string.vb_r2_dev_weight_summary_unset)
                }
            }
        }

        /**
         * Resyncing on every resume picks up a scale reading taken while the screen was in the
         * background.
         */
        override fun onResume() {
            super.onResume()
            syncAndBindVitaBridgeWeight()
            // Refresh the avatar preview.
            refreshAvatarPreference()
        }

        /**
         * The summary and icon are derived only from whether the avatar file exists and is
         * non-empty, so this can be called at any time after avatarPref is set.
         */
        fun refreshAvatarPreference() {
            val pref = avatarPref ?: return
            if (context == null) return
            val ctx = requireContext()
            val file = VitaBridgeProfileAvatarHelper.avatarFile(ctx)
            pref.summary = if (file.exists() && file.length() > 0L) {
                // The custom summary includes the file's name.
                getString(R.string.vb_r2_hc_avatar_custom_summary, file.name)
            } else {
                getString(R.string.vb_r2_hc_avatar_default_summary)
            }
            // A null result from the loader falls back to the default person icon.
            val circular = VitaBridgeProfileAvatarHelper.loadCircularDrawable(requireContext())
            if (circular != null) {
                pref.icon = circular
            } else {
                pref.setIcon(R.drawable.ic_vb_person)
            }
        }
    }

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(AboutUserPreferencesActivity::class.java)
    }
}
