/*
 * Builds an About screen with two tabs, whose body is rebuilt from scratch whenever the selected
 * tab changes. onCreate builds the page frame, the tab control and an empty content container,
 * then calls renderContent. renderContent reads activeTab, clears the container and fills it with
 * cards for that tab. The first tab shows app identity, update controls backed by shared
 * preferences and a list of links. The second tab shows a text card and external links. Every card
 * is added to the shared contentBox, so renderContent may only run after onCreate has assigned
 * both lateinit fields.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope

import com.google.android.material.card.MaterialCardView

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSurfaces.Level
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi.chevron
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi.disableClippingRecursively
import nodomain.freeyourgadget.vitabridge.BuildConfig
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.activities.welcome.WelcomeActivity

/**
 * Screen host whose only mutable state is the selected tab index plus the two views that
 * renderContent rewrites on each switch.
 */
class VitaBridgeAboutActivity : AppCompatActivity() {

    /**
     * Index of the shown tab: 0 is the first tab, and any other value shows the second. It is a
     * plain field, so every new instance starts on the first tab.
     */
    var activeTab = 0
    /**
     * Assigned in onCreate before the first renderContent, which calls setSelectedIndex on it each
     * time.
     */
    lateinit var tabs: VitaBridgeSegmentedControl.Handle
    /**
     * The container that renderContent empties and refills; addActionCard also appends to it.
     */
    lateinit var contentBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both language calls run before super.onCreate, so the title and every getString below
        // are read after the language has been applied.
        VitaBridgeTheme.apply(this, true)
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        val page = VitaBridgePageScaffold.attach(this, getString(R.string.vb_ui_s_599ad7e6))
        // The two labels give the tab count, and activeTab is passed as the first selection.
        tabs = VitaBridgeSegmentedControl.build(
            this,
            listOf(getString(R.string.vb_ui_s_4b571bdb), getString(R.string.vb_ui_s_419cc973)),
            activeTab,
            42,
            fullWidth = true
        ) { index ->
            if (index != activeTab) {
                // Selecting the tab that is already shown is ignored, which avoids a needless
                // rebuild of the whole body.
                activeTab = index
                renderContent()
            }
        }
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        tabs.root.layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = dp(16)
        }
        page.content.addView(tabs.root)
        // Clipping is turned off here and, later, on every descendant, so child views may draw
        // past their bounds.
        contentBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        page.content.addView(contentBox)
        // This must come last, because renderContent touches both tabs and contentBox, and either
        // would throw if still uninitialised.
        renderContent()
    }

    /**
     * runCatching swals any failure from startActivity, such as no app being able to handle the
     * URI, so a failed open does nothing and reports nothing.
     */
    fun openUrl(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * Brings the tab control in line with activeTab before rebuilding. Removing all views first
     * means repeated calls replace the content instead of stacking copies.
     */
    fun renderContent() {
        tabs.setSelectedIndex(activeTab)
        contentBox.removeAllViews()
        val level = Level.SURFACE
        if (activeTab == 0) {
            val box = card(this, level, pad = 14)
            val heroCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(20), dp(22), dp(20), dp(20))
            }
            heroCol.addView(MaterialCardView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(64), dp(64))
                setCardBackgroundColor(Color.WHITE)
                radius = dp(18).toFloat()
                cardElevation = dp(2).toFloat()
                // coerceAtLeast keeps the stroke at least one pixel even when the dp conversion
                // rounds down to zero.
                strokeWidth = dp(1).coerceAtLeast(1)
                strokeColor = getColor(R.color.vb_hair)
                preventCornerOverlap = true
                clipToOutline = true
                addView(ImageView(this@VitaBridgeAboutActivity).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageResource(R.mipmap.ic_launcher)
                })
            })
            heroCol.addView(TextView(this).apply {
                text = "VitaBridge"
                textSize = 21f
                setTypeface(null, Typeface.BOLD)
                setTextColor(getColor(R.color.vb_ink))
                setPadding(0, dp(12), 0, dp(4))
            })
            heroCol.addView(TextView(this).apply {
                text = getString(R.string.vb_r2_hc_about_version_copy, "0.1.0-beta.2 (794d3944ef (dirty))")
                textSize = 12.5f
                setTextColor(getColor(R.color.vb_teal_ink))
                setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
                setPadding(dp(12), dp(5), dp(12), dp(5))
                isClickable = true
                isFocusable = true
                // The shared text is built from BuildConfig.VERSION_NAME at the moment of the tap.
                setOnClickListener {
                    AndroidUtils.shareText(this@VitaBridgeAboutActivity, "VitaBridge ${BuildConfig.VERSION_NAME}")
                }
            })
            heroCol.addView(TextView(this).apply {
                text = getString(R.string.vb_ui_s_f746c038)
                textSize = 13f
                gravity = Gravity.CENTER
                setLineSpacing(dp(3).toFloat(), 1f)
                setTextColor(getColor(R.color.vb_ink2))
                setPadding(0, dp(14), 0, 0)
            })
            box.addView(heroCol)
            contentBox.addView(box)

            val updatePrefs = VitaBridgePrefs(this)
            // A non-null result is treated as a newer cached version. It picks the subtitle text
            // and the highlight below.
            val cachedUpdate = VitaBridgeAppUpdater.hasCachedNewerUpdate(this)
            val updateBox = card(this, level, pad = 14)
            val updateCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
            val updateSubtitle =
                if (cachedUpdate != null) getString(R.string.vb_update_check_sub_available, cachedUpdate) else getString(R.string.vb_update_check_sub_current, "0.1.0-beta.2")
            // Tapping the row shows a toast and starts a check in the lifecycle scope, so the
            // coroutine is cancelled when this activity is destroyed. The application context is
            // captured separately so the check does not rely on the activity alone.
            val updateRow = row(this, getString(R.string.vb_update_check_title), updateSubtitle) {
                val app = applicationContext
                Toast.makeText(this, getString(R.string.vb_update_check_checking), Toast.LENGTH_SHORT).show()
                // Redraw only while this page is still showing the first tab
                val refresh = {
                    if (!isFinishing && !isDestroyed && activeTab == 0) renderContent()
                }
                lifecycle.coroutineScope.launch {
                    checkManually(this@VitaBridgeAboutActivity, refresh, app)
                }
            }
            // subtitleView may be null. When it exists, the subtitle is coloured and bolded only
            // when a cached update was found.
            updateRow.subtitleView?.let { subtitle ->
                if (cachedUpdate != null) {
                    subtitle.setTextColor(getColor(R.color.vb_teal_ink))
                    subtitle.setTypeface(null, Typeface.BOLD)
                }
            }
            updateCol.addView(updateRow.root)
            addDivider(updateCol)
            // Auto-check counts as on when the key has never been written. Each toggle is saved
            // with apply, which writes asynchronously.
            updateCol.addView(
                switchRow(
                    this,
                    getString(R.string.vb_update_auto_title),
                    updatePrefs.prefs.getBoolean("vitabridge_update_auto_check", true),
                    getString(R.string.vb_update_auto_sub)
                ) { enabled ->
                    updatePrefs.prefs.edit().putBoolean("vitabridge_update_auto_check", enabled).apply()
                }.root
                                            )
            addDivider(updateCol)
            // Prerelease builds opt into prerelease updates unless the user chose otherwise
            val currentVersion = VitaBridgeAppUpdater.AppVersion.parse("0.1.0-beta.2")
            // If parsing returns null, the default is false. Otherwise the default is true only
            // when the parsed prerelease part is non-empty.
            val prereleaseDefault = currentVersion != null && currentVersion.prerelease.isNotEmpty()
            updateCol.addView(
                switchRow(
                    this,
                    getString(R.string.vb_update_beta_title),
                    if (updatePrefs.prefs.contains("vitabridge_update_include_prerelease"))
                        updatePrefs.prefs.getBoolean("vitabridge_update_include_prerelease", prereleaseDefault)
                    else prereleaseDefault,
                    getString(R.string.vb_update_beta_sub)
                ) { enabled ->
                    updatePrefs.prefs.edit().putBoolean("vitabridge_update_include_prerelease", enabled).apply()
                    // Changing the prerelease choice also drops the stored available-tag key, so a
                    // value recorded under the old setting does not carry over.
                    updatePrefs.prefs.edit().remove("vitabridge_update_available_tag").apply()
                }.root
                                            )
            updateBox.addView(updateCol)
            contentBox.addView(updateBox)

            // Each Triple is title, subtitle and click action, and list order is display order.
            val links = listOf(
                Triple(getString(R.string.vb_welcome_preview), getString(R.string.vb_welcome_preview_description)) {
                    startActivity(Intent(this, WelcomeActivity::class.java).putExtra("vitabridge_welcome_preview", true))
                },
                Triple(getString(R.string.vb_ui_s_20502e27), getString(R.string.vb_ui_s_c3a17b0e)) {
                    startActivity(Intent(this, VitaBridgeSupportedDevicesActivity::class.java))
                },
                Triple(getString(R.string.vb_ui_s_45a0172d), getString(R.string.vb_ui_s_9e153042)) {
                    startActivity(Intent(this, VitaBridgeFaqActivity::class.java))
                },
                Triple(getString(R.string.vb_ui_s_d50afe85), "https://git.example/vitabridge/VitaBridge") {
                    openUrl("https://git.example/vitabridge/VitaBridge")
                }
            )
            // The links go into a single card with dividers between them.
            addActionCard(links)
        } else {
            // Reached for any activeTab other than 0.
            val box = card(this, level, pad = 14)
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(18), dp(20), dp(18))
            }
            col.addView(TextView(this).apply {
                text = getString(R.string.vb_ui_s_31605c2c)
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                setTextColor(getColor(R.color.vb_ink))
            })
            col.addView(TextView(this).apply {
                text = getString(R.string.vb_ui_s_01757b08)
                textSize = 13f
                setLineSpacing(dp(3).toFloat(), 1f)
                setTextColor(getColor(R.color.vb_ink2))
                setPadding(0, dp(8), 0, 0)
            })
            box.addView(col)
            contentBox.addView(box)
            // The external rows pass their URL as the subtitle. Their actions go through openUrl,
            // so a missing browser fails silently.
            addActionCard(
                listOf(
                    Triple(getString(R.string.vb_ui_s_0e4b4316), "https://gadgetbridge.org") {
                        openUrl("https://gadgetbridge.org")
                    },
                    Triple(getString(R.string.vb_ui_s_2450e30b), "https://codeberg.org/Freeyourgadget/Gadgetbridge") {
                        openUrl("https://codeberg.org/Freeyourgadget/Gadgetbridge")
                    },
                    Triple(getString(R.string.vb_ui_s_e4092773), getString(R.string.vb_ui_s_c18aacae)) {
                        openUrl("https://gadgetbridge.org/contribute/donations/")
                    }
                )
            )
        }
        // This runs after both branches have finished adding views, so it reaches every view
        // created in this pass. Earlier views were already removed.
        disableClippingRecursively(contentBox)
    }

    /**
     * Builds one card holding one tappable row per action, with a chevron on each row. An empty
     * list still adds an empty card.
     */
    fun addActionCard(actions: List<Triple<String, String, () -> Unit>>) {
        val box = card(this, Level.SURFACE)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        actions.forEachIndexed { index, action ->
            val handle = row(this, action.first, action.second, chevron = false, onClick = action.third)
            handle.root.addView(chevron(this))
            col.addView(handle.root)
            // Dividers go only between rows. For six actions, lastIndex is 5, so dividers follow
            // indices 0 to 4, giving five dividers and none after the last row.
            if (index < actions.lastIndex) addDivider(col)
        }
        box.addView(col)
        contentBox.addView(box)
    }
}
