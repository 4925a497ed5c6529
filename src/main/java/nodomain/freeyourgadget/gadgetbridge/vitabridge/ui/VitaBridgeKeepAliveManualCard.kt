/*
 * The keep-alive screen's manual-step cards: a card with a title, subtitle and status badge, a
 * sunken footer with the disclaimer and an end-aligned button row. Pending badges are amber.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.card.MaterialCardView

import nodomain.freeyourgadget.vitabridge.R

/**
 * Styles a badge as amber: the text colour is always amber ink, and the background depends
 * on primaryPending.
 */
fun applyPendingAmberStyle(
    pill: TextView,
    dp: (Int) -> Number,
    primaryPending: Boolean,
) {
    val context = pill.context
    pill.setTextColor(context.getColor(R.color.vb_amber_ink))
    // The primary pending pill gets a drawable built in code, with a 1dp amber border and
    // amber tint; other badges reuse the shared amber tint drawable resource.
    if (primaryPending) {
        val bg = GradientDrawable()
        bg.shape = GradientDrawable.RECTANGLE
        // A 999dp corner radius is far larger than any pill's height, so the ends render
        // fully rounded whatever size the view ends up.
        bg.cornerRadius = dp(999).toInt().toFloat()
        bg.setColor(context.getColor(R.color.vb_amber_tint))
        bg.setStroke(dp(1).toInt(), context.getColor(R.color.vb_amber_border))
        pill.background = bg
    } else {
        pill.setBackgroundResource(R.drawable.vb_bg_pill_amber_tint)
    }
}

/**
 * Builds a card with three rows: a header with title, subtitle and status badge; a sunken
 * footer with the disclaimer; and an end-aligned button row. It is an extension on the
 * activity so that card, rowCapsule, pillOf and getColor resolve against it, and dp
 * converts dp to pixels through a Number that each use truncates with toInt.
 */
fun VitaBridgeKeepAliveActivity.buildManualCard(
    dp: (Int) -> Number,
    title: String,
    subtitle: String,
    footerDisclaimer: String,
    confirmed: Boolean,
    permissionActionLabel: String?,
    permissionAction: (() -> Unit)?,
    primaryButtonText: String,
    onPrimaryAction: () -> Unit,
): MaterialCardView =
    card(VitaBridgeSurfaces.Level.SURFACE, radiusDp = 12).apply {
        // Unconfirmed cards get a 1dp amber outline that matches the pending badge;
        // confirmed cards keep the surface's default stroke.
        if (!confirmed) {
            strokeWidth = dp(1).toInt()
            strokeColor = getColor(R.color.vb_amber_border)
        }
        addView(LinearLayout(this@buildManualCard).apply {
            orientation = LinearLayout.VERTICAL
            val cardPadH = 16
            val cardPadV = 14
            val rowGap = 10
            val footerPadH = 12
            val footerPadV = 8
            setPadding(
                dp(cardPadH).toInt(),
                dp(cardPadV).toInt(),
                dp(cardPadH).toInt(),
                dp(cardPadV).toInt(),
            )
            addView(LinearLayout(this@buildManualCard).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(this@buildManualCard).apply {
                    orientation = LinearLayout.VERTICAL
                    // Width 0 with weight 1 lets the text column take all space left over
                    // after the badge, so long titles wrap instead of pushing the badge
                    // off the row.
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    ).apply {
                        marginEnd = dp(rowGap).toInt()
                    }
                    addView(TextView(this@buildManualCard).apply {
                        text = title
                        textSize = 15f
                        setTypeface(null, Typeface.BOLD)
                        setTextColor(getColor(R.color.vb_ink))
                    })
                    addView(TextView(this@buildManualCard).apply {
                        text = subtitle
                        textSize = 12f
                        setTextColor(getColor(R.color.vb_ink3))
                        setPadding(0, dp(3).toInt(), 0, 0)
                    })
                })
                // Badge choice follows a fixed priority: confirmed always wins, then an
                // available permission action, else a read-only pending badge. For
                // example, confirmed=true with a non-null action still shows the granted
                // pill.
                when (
                    when {
                        confirmed -> ManualCardBadgeState.CONFIRMED_READ_ONLY
                        permissionAction != null -> ManualCardBadgeState.PENDING_ACTIONABLE
                        else -> ManualCardBadgeState.PENDING_READ_ONLY
                    }
                ) {
                    ManualCardBadgeState.CONFIRMED_READ_ONLY -> {
                        val label = getText(R.string.vb_keepalive_manual_confirmed)
                        addView(VitaBridgeDialogs.grantedPill(this@buildManualCard, label))
                    }

                    // The header pill appears whenever permissionAction is non-null, even
                    // if permissionActionLabel is blank, in which case the footer row
                    // shows no matching permission button.
                    ManualCardBadgeState.PENDING_ACTIONABLE -> {
                        val label = getText(R.string.vb_keepalive_manual_pending)
                        addView(
                            rowCapsule(
                                label = label,
                                tone = VitaBridgeButtons.Tone.SECONDARY,
                                onClick = requireNotNull(permissionAction),
                            ).also { pill ->
                                applyPendingAmberStyle(pillOf(pill), dp, primaryPending = true)
                                // The accessibility label names the action target: the
                                // permission label when it is non-blank, otherwise the
                                // card title. For example, a null label on a card titled
                                // "Battery" yields the formatted string with "Battery".
                                pill.contentDescription = getString(
                                    R.string.vb_permissions_action_named,
                                    label,
                                    permissionActionLabel?.takeIf { it.isNotBlank() }
                                        ?: title,
                                )
                            },
                        )
                    }

                    ManualCardBadgeState.PENDING_READ_ONLY -> {
                        val label = getText(R.string.vb_keepalive_manual_pending)
                        // Non-interactive amber badge shown when there is no action to offer.
                        addView(
                            TextView(this@buildManualCard).apply {
                                text = label
                                textSize = 12.5f
                                setTypeface(null, Typeface.BOLD)
                                gravity = Gravity.CENTER
                                setIncludeFontPadding(false)
                                // The 32dp minimum height and horizontal padding reuse the
                                // card's vertical padding value so this static badge lines
                                // up with the capsule used in the actionable state.
                                minimumHeight = dp(32).toInt()
                                setPadding(
                                    dp(cardPadV).toInt(),
                                    dp(5).toInt(),
                                    dp(cardPadV).toInt(),
                                    dp(5).toInt(),
                                )
                                applyPendingAmberStyle(this, dp, primaryPending = false)
                                // Explicitly non-clickable and non-focusable so that
                                // talkback reads it as plain status text rather than a
                                // button.
                                isClickable = false
                                isFocusable = false
                                contentDescription = label
                            },
                        )
                    }
                }
            })
            addView(LinearLayout(this@buildManualCard).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(rowGap).toInt() }
                // The sunken pill background with weighted text gives the disclaimer a
                // full-width inset strip under the header.
                setBackgroundResource(R.drawable.vb_bg_pill_sunk)
                setPadding(
                    dp(footerPadH).toInt(),
                    dp(footerPadV).toInt(),
                    dp(footerPadH).toInt(),
                    dp(footerPadV).toInt(),
                )
                addView(TextView(this@buildManualCard).apply {
                    text = footerDisclaimer
                    textSize = 12f
                    setTextColor(getColor(R.color.vb_ink2))
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    )
                })
            })
            addView(LinearLayout(this@buildManualCard).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(4).toInt() }
                val permissionLabel = permissionActionLabel
                val permissionClick = permissionAction
                // The secondary permission button needs both a non-blank label and a
                // non-null click handler; the same test below decides the primary button's
                // margin, so the two must stay in sync.
                if (!permissionLabel.isNullOrBlank() && permissionClick != null) {
                    addView(
                        rowCapsule(
                            label = permissionLabel,
                            tone = VitaBridgeButtons.Tone.SECONDARY,
                            onClick = permissionClick,
                        ),
                    )
                }
                addView(
                    rowCapsule(
                        label = primaryButtonText,
                        tone = if (confirmed) {
                            VitaBridgeButtons.Tone.SECONDARY
                        } else {
                            VitaBridgeButtons.Tone.PRIMARY
                        },
                        onClick = onPrimaryAction,
                    ).apply {
                        val lp = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                        if (!permissionLabel.isNullOrBlank() && permissionClick != null) {
                            // The 8dp start margin separates the primary button from the
                            // permission button; without a permission button it sits flush
                            // at the end.
                            lp.marginStart = dp(8).toInt()
                        }
                        layoutParams = lp
                    },
                )
            })
        })
    }
