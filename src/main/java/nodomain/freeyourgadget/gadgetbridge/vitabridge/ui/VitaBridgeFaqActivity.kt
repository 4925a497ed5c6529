/*
 * Builds a searchable FAQ screen in which each question card expands to show its answer and, for
 * some entries, a button that opens another screen. onCreate fixes the FAQ entries, adds a search
 * card and an empty list container to the page scaffold, and then fills the list through the local
 * renderFaqs function. Each search change rebuilds the list from scratch. The set of open
 * questions lives outside renderFaqs, so cards that were open before a search stay open
 * afterwards. Tapping a header toggles its card in place, without a rebuild.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeFaqActivity : AppCompatActivity() {

    /**
     * One FAQ entry. The action button appears only when both actionLabel and onAction are
     * non-null, so an entry that sets just one of them shows no button.
     */
    data class FaqItem(
        val question: String,
        val answer: String,
        val actionLabel: String? = null,
        val onAction: (() -> Unit)? = null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Style and language are applied before super.onCreate and before any getString call
         * below, so every string in this screen is read after the language has been set.
         */
        VitaBridgeTheme.apply(this, true)
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)
        // Converts a dp value to pixels for this activity's display density.
        val dp: (Int) -> Int = { value -> (value * resources.displayMetrics.density).toInt() }

        /**
         * Entries keep this order. The first entry starts expanded.
         */
        val faqs = listOf(
            FaqItem(
                question = getString(R.string.vb_ui_s_9ad0f46c),
                answer = getString(R.string.vb_ui_s_81ff498d),
                actionLabel = getString(R.string.vb_ui_s_c6052d03),
                onAction = { startActivity(Intent(this, VitaBridgeKeepAliveActivity::class.java)) },
            ),
            FaqItem(
                question = getString(R.string.vb_ui_s_48eacccc),
                answer = getString(R.string.vb_ui_s_b4dbd77a),
            ),
            FaqItem(
                question = getString(R.string.vb_ui_s_fa1d8c0c),
                answer = getString(R.string.vb_ui_s_c7880de7),
            ),
            FaqItem(
                question = getString(R.string.vb_ui_s_704a90e7),
                answer = getString(R.string.vb_ui_s_2d5d8781),
                actionLabel = getString(R.string.vb_ui_s_096977ed),
                onAction = {
                    val intent =
                        Intent(this, VitaBridgeSettingsGroupActivity::class.java).apply {
                            // Selects the settings group by a plain string extra, so the key and
                            // value must match what VitaBridgeSettingsGroupActivity reads.
                            putExtra("vb_settings_group_mode", "scale_power")
                        }
                    startActivity(intent)
                },
            ),
            FaqItem(
                question = getString(R.string.vb_ui_s_478efd9b),
                answer = getString(R.string.vb_ui_s_9d809d1d),
            ),
            FaqItem(
                question = getString(R.string.vb_ui_s_a49c6781),
                answer = getString(R.string.vb_ui_s_cebd88d2),
                actionLabel = getString(R.string.vb_ui_s_9480ca50),
                onAction = { startActivity(Intent(this, VitaBridgeKeepAliveActivity::class.java)) },
            ),
        )

        val scaffold = VitaBridgePageScaffold.attach(this, getString(R.string.vb_ui_s_6c7866ab))
        val content = scaffold.content

        /**
         * Keys are question texts, not positions, so a card's state survives filtering that shifts
         * positions. Two entries with identical question text would open and close together.
         */
        val expanded = linkedSetOf<String>()

        val searchUi =
            VitaBridgeSearchBar.create(
                this,
                getText(R.string.vb_faq_search_hint),
            )
        val searchCard = searchUi.card
        content.addView(searchCard)

        val faqList =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
            }
        content.addView(faqList)

        /**
         * Clears the list and rebuilds it for the given query, removing every earlier view and
         * click listener. The query and each entry's question and answer go through the same
         * faqSearchNormalize call before the substring check. A query that normalizes to an empty
         * string shows every entry.
         */
        fun renderFaqs(list: LinearLayout, query: String) {
            list.removeAllViews()
            val normalizedQuery = TextNormalization.faqSearchNormalize(query)
            val filtered =
                if (normalizedQuery.isEmpty()) {
                    faqs
                } else {
                    // An entry matches when either its question or its answer contains the
                    // normalized query.
                    faqs.filter { item ->
                        TextNormalization.faqSearchNormalize(item.question).contains(normalizedQuery) ||
                            TextNormalization.faqSearchNormalize(item.answer).contains(normalizedQuery)
                    }
                }

            // When nothing matches, a single card with a title, a subtitle and a clear-search
            // button is shown, and no FAQ cards are added. The button only calls searchUi.clear();
            // this function does not redraw the list itself.
            if (filtered.isEmpty()) {
                val (emptyCardView, emptyCard) = VitaBridgeSurfaces.cardContainer(this, VitaBridgeSurfaces.Level.SURFACE)
                emptyCard.addView(
                    TextView(this).apply {
                        text = getString(R.string.vb_faq_no_results_title)
                        textSize = 14f
                        setTypeface(null, Typeface.BOLD)
                        setTextColor(getColor(R.color.vb_ink))
                        setPadding(dp(16), dp(16), dp(16), 0)
                    },
                )
                emptyCard.addView(
                    TextView(this).apply {
                        text = getString(R.string.vb_faq_no_results_subtitle)
                        textSize = 12f
                        setTextColor(getColor(R.color.vb_ink2))
                        setPadding(dp(16), dp(6), dp(16), dp(12))
                    },
                )
                val clearSearch =
                    VitaBridgeButtons.full(
                        this,
                        getString(R.string.vb_faq_clear_search),
                        VitaBridgeButtons.Tone.PRIMARY,
                    ) {
                        searchUi.clear()
                    }
                emptyCard.addView(
                    clearSearch,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { setMargins(dp(16), 0, dp(16), dp(16)) },
                )
                // Returning here keeps the FAQ-card loop below from running on an empty list.
                list.addView(emptyCardView)
                return
            }

            filtered.forEach { item ->
                val (card, cardBody) = VitaBridgeSurfaces.cardContainer(this, VitaBridgeSurfaces.Level.SURFACE)
                val answerPanel =
                    LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        // Initial visibility is read from the expanded set, so a card rebuilt
                        // after a search keeps its open or closed state.
                        visibility = if (expanded.contains(item.question)) View.VISIBLE else View.GONE
                        setPadding(dp(16), 0, dp(16), dp(16))
                    }
                answerPanel.addView(
                    TextView(this).apply {
                        text = item.answer
                        textSize = 13f
                        setLineSpacing(dp(3).toFloat(), 1f)
                        setTextColor(getColor(R.color.vb_ink2))
                    },
                )

                // Both label and callback must be present for the button to be built; it is added
                // below the answer text, inside the collapsible panel.
                item.actionLabel?.let { actionLabel ->
                    item.onAction?.let { onAction ->
                        val actionButton =
                            TextView(this).apply {
                                text = actionLabel
                                textSize = 12.5f
                                setTypeface(null, Typeface.BOLD)
                                setTextColor(getColor(R.color.vb_teal_ink))
                                setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
                                setPadding(dp(14), dp(7), dp(14), dp(7))
                                isClickable = true
                                isFocusable = true
                                layoutParams =
                                    LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                    ).apply {
                                        topMargin = dp(12)
                                    }
                                // The click runs the entry's own action, which starts another
                                // activity.
                                setOnClickListener { onAction.invoke() }
                            }
                        answerPanel.addView(actionButton)
                    }
                }

                val chevron =
                    VitaBridgeUi.chevron(this).apply {
                        layoutParams = LinearLayout.LayoutParams(dp(16), dp(16))
                        // 90 degrees marks an open card and 0 a closed one. This must stay
                        // consistent with the click handler below, which sets the same two values.
                        rotation = if (expanded.contains(item.question)) 90f else 0f
                    }

                val header =
                    LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        isClickable = true
                        isFocusable = true
                        VitaBridgeUi.applyRippleForeground(this, 0)
                        setPadding(dp(16), dp(15), dp(14), dp(15))
                        // Toggles membership in the shared set, then updates only this card's
                        // panel and chevron. For example, a closed card becomes VISIBLE with a
                        // 90-degree chevron, and a second tap returns it to GONE and 0.
                        setOnClickListener {
                            if (expanded.contains(item.question)) {
                                expanded.remove(item.question)
                            } else {
                                expanded.add(item.question)
                            }
                            val open = expanded.contains(item.question)
                            answerPanel.visibility = if (open) View.VISIBLE else View.GONE
                            chevron.rotation = if (open) 90f else 0f
                        }
                    }
                header.addView(
                    TextView(this).apply {
                        text = item.question
                        textSize = 14.5f
                        setTypeface(null, Typeface.BOLD)
                        setTextColor(getColor(R.color.vb_ink))
                        // Zero width with weight 1 lets the question take all the space the
                        // chevron leaves, so long questions wrap instead of pushing the chevron
                        // out of view.
                        layoutParams =
                            LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f,
                            ).apply {
                                marginEnd = dp(10)
                            }
                    },
                )
                header.addView(chevron)

                cardBody.addView(header)
                cardBody.addView(answerPanel)
                list.addView(card)
            }
        }

        /**
         * This must run before the first render so the first entry appears open. first() relies on
         * the list being non-empty, which the literal above guarantees.
         */
        expanded.add(faqs.first().question)
        /**
         * Every query change rebuilds the whole list through renderFaqs, with the expanded set
         * carried across.
         */
        searchUi.onQueryChanged { query ->
            renderFaqs(faqList, query)
        }
        /**
         * The first render uses an empty query, so all entries are shown.
         */
        renderFaqs(faqList, "")
        VitaBridgeUi.disableClippingRecursively(content)
    }
}
