/*
 * Gathers unrelated helpers in one companion object: it builds the keep-alive screen's manual-step
 * cards, encodes a list of byte strings as a trie of ints in a Buffer, decides when weather may be
 * pushed, and parses cookie expiry dates into epoch milliseconds. The weather helpers share state
 * through default shared preferences. getIntervalMinutes and getLastPushSummary read that state,
 * evaluatePush turns it into a decision, and recordPushSuccess writes both last-push keys after a
 * push succeeds. The trie builder works purely on its arguments, recursing into per-child Buffers
 * that each caller appends after its own node. The date parser relies on dateCharacterOffset to
 * split its input into tokens.
 */
package okio

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.google.android.material.card.MaterialCardView

import java.time.LocalTime

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherPolicy.PushDecision
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherPolicy.Trigger
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.ManualCardBadgeState
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeKeepAliveActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSurfaces
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.vitabridge.R

import okhttp3.Cookie
import okhttp3.internal.UTC

/**
 * Holds no instance state; every helper lives in the companion, so callers use them as
 * Options.name without creating an instance.
 */
class Options {
    companion object {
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

        /**
         * Appends to node one trie node covering byteStrings[fromIndex until toIndex], matched
         * from byteStringOffset onward. All positions are counted in 4-byte ints, so nodeOffset is
         * where node's first int will sit in the final buffer. Entries that share a byte at an
         * offset must be adjacent, as in sorted order, because ranges are found by comparing
         * neighbours. Leaves store indexes values, and child links are stored negated.
         */
        fun buildTrieRecursive(
            nodeOffset: Long,
            node: Buffer,
            byteStringOffset: Int,
            byteStrings: ArrayList<ByteString>,
            fromIndex: Int,
            toIndex: Int,
            indexes: ArrayList<Int>,
        ) {
            // An empty range or a string shorter than the current offset would make the byte reads
            // below go out of bounds, so both fail fast with IllegalArgumentException.
            require(fromIndex < toIndex)
            for (i in fromIndex until toIndex) {
                val byteString = byteStrings[i]
                require(byteString.size >= byteStringOffset)
            }

            var from = byteStrings[fromIndex]
            val to = byteStrings[toIndex - 1]

            var prefixIndex = -1
            var startIndex = fromIndex

            // A string that ends exactly at this offset can only match here, so its index becomes
            // the node's prefix value and the range continues from the next string; -1 means no
            // prefix match.
            if (byteStringOffset == from.size) {
                // The first string ends here, so it becomes this node's prefix match.
                prefixIndex = indexes[fromIndex]
                startIndex = fromIndex + 1
                from = byteStrings[startIndex]
            }

            // When the first and last strings differ at this byte the node must branch (a select
            // node); when they agree every string shares it, so a scan node can consume a run of
            // common bytes.
            if (from.internalGet(byteStringOffset) != to.internalGet(byteStringOffset)) {
                // Compute the number of selection choices we'll write at this level.
                var selectChoiceCount = 1
                for (i in startIndex + 1 until toIndex) {
                    if (byteStrings[i - 1].internalGet(byteStringOffset) !=
                        byteStrings[i].internalGet(byteStringOffset)
                    ) {
                        // Counts distinct bytes by counting changes between neighbours. For
                        // example, bytes a, a, b, c at this offset give 1 + 2 = 3 choices.
                        selectChoiceCount++
                    }
                }

                // Compute the total size of this node. This starts with the trie node header
                // of 2 ints: the selection choice count and the prefix index.
                // Next is one byte per selection choice, then one value or child node
                // pointer per selection choice.
                val childNodesOffset = node.size / 4 + nodeOffset + 2 +
                    selectChoiceCount + // Selection choices
                    selectChoiceCount // Values or child node pointers.

                // Write the selection node header.
                node.writeInt(selectChoiceCount)
                // Select nodes store a positive choice count, while scan nodes store a negated
                // count, which is how a reader tells the two node kinds apart.
                node.writeInt(prefixIndex)

                // Write the selection choices.
                for (i in startIndex until toIndex) {
                    var rangeByte = byteStrings[i].internalGet(byteStringOffset)
                    if (i == startIndex || rangeByte != byteStrings[i - 1].internalGet(byteStringOffset)) {
                        // Masks with 0xff to store the byte unsigned, so byte -1 is written as 255
                        // rather than as a negative int.
                        node.writeInt(rangeByte.toInt() and 0xff)
                    }
                }

                // Write a value or a child node pointer for each choice.
                val childNodes = Buffer()
                var rangeStart = startIndex
                // Walks each run of strings sharing the same byte and emits one int per run, in
                // the same order as the choice bytes written above.
                while (rangeStart < toIndex) {
                    var rangeByte = byteStrings[rangeStart].internalGet(byteStringOffset)

                    var rangeEnd = toIndex
                    for (i in rangeStart + 1 until toIndex) {
                        if (rangeByte != byteStrings[i].internalGet(byteStringOffset)) {
                            rangeEnd = i
                            break
                        }
                    }

                    // A run of one string that ends right after this byte resolves to that
                    // string's index directly; anything longer needs a child node.
                    if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == byteStrings[rangeStart].size) {
                        // This range has a value.
                        node.writeInt(indexes[rangeStart])
                    } else {
                        // This range has a node.
                        var childNodePointer = (childNodes.size / 4 + childNodesOffset)
                        // Reads childNodes.size before the recursive call appends, so the pointer
                        // is the child's start. For example, with childNodesOffset 8 and 5 ints
                        // already in childNodes, the pointer is 13, written as -13.
                        node.writeInt(childNodePointer.toInt() * -1)
                        buildTrieRecursive(
                            nodeOffset = childNodesOffset,
                            node = childNodes,
                            byteStringOffset = byteStringOffset + 1,
                            byteStrings = byteStrings,
                            fromIndex = rangeStart,
                            toIndex = rangeEnd,
                            indexes = indexes,
                        )
                    }

                    // Children are written to a separate Buffer because this node's total size
                    // must be fixed before any child's absolute offset can be known.
                    rangeStart = rangeEnd
                }

                // Append the child nodes.
                node.writeAll(childNodes)
            } else {
                // We have a range of at least one byte.
                var scanByteCount = 0
                // Counts how far the first and last strings agree from this offset; with sorted
                // input every string in between agrees too. This is at least 1, since the branch
                // is entered only when they agree at byteStringOffset.
                var i = byteStringOffset
                while (true) {
                    if (i >= Math.min(from.size, to.size)) break
                    if (from.internalGet(i) != to.internalGet(i)) break
                    scanByteCount++
                    i++
                }

                // Compute the total size of this node. This starts with the trie node header
                // of 2 ints: the negation of the scan count and the prefix index.
                // Next is the scan bytes (count is scan count).
                // After that is one int holding either a value or a child node pointer.
                val childNodesOffset = node.size / 4 + nodeOffset + 2 + scanByteCount + 1

                // Write the scan node header.
                node.writeInt(scanByteCount * -1)
                node.writeInt(prefixIndex)

                // Write the scanned bytes.
                for (i in byteStringOffset until byteStringOffset + scanByteCount) {
                    node.writeInt(from.internalGet(i).toInt() and 0xff)
                }

                // Write the child node.
                if (startIndex + 1 == toIndex) {
                    // With a single string left, the scan must have consumed it to its end,
                    // otherwise bytes would go unmatched; check throws IllegalStateException if
                    // not.
                    check(byteStringOffset + scanByteCount == byteStrings[startIndex].size)
                    node.writeInt(indexes[startIndex])
                } else {
                    // Write a negative pointer to the child node, then the child node itself.
                    val childBuffer = Buffer()
                    val childPointer = (childBuffer.size / 4 + childNodesOffset)
                    // Only one child follows this node, so its pointer is simply childNodesOffset,
                    // negated like every child link.
                    node.writeInt(childPointer.toInt() * -1)
                    buildTrieRecursive(
                        nodeOffset = childNodesOffset,
                        node = childBuffer,
                        byteStringOffset = byteStringOffset + scanByteCount,
                        byteStrings = byteStrings,
                        fromIndex = startIndex,
                        toIndex = toIndex,
                        indexes = indexes,
                    )
                    // The child is appended right after the pointer int, which is exactly where
                    // childNodesOffset said it would start.
                    node.writeAll(childBuffer)
                }
            }
        }

        // Intent that opens the detail screen for the given workout.
        fun createIntent(context: Context, workout: UnifiedWorkout) = Intent(context, VitaBridgeWorkoutDetailActivity::class.java).apply {
            // The detail screen must read the workout back under this same extra key.
            putExtra("vb_extra_workout", workout)
        }

        /**
         * Scans input from pos and returns the first index whose delimiter status equals invert,
         * or limit if there is none. Delimiters are tab and printable ASCII other than digits,
         * letters and ':'. With invert=false it finds the next token start; with invert=true it
         * finds that token's end. For example, in "12 Mar" from 0 with invert=true it returns 2.
         */
        fun dateCharacterOffset(input: String, pos: Int, limit: Int, invert: Boolean): Int {
            var i = pos
            while (i < limit) {
                val c = input[i]
                val charInSpec = ((c.code >= 0x20 || c == '\t') && c.code < 0x7f && (c < '0' || c > '9') &&
                        (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != ':')
                if (charInSpec == invert) return i
                i++
            }
            return limit
        }

        fun getIntervalMinutes(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // Reads the stored interval, or 120 minutes if unset, and clamps it to 30–480. For
            // example, a stored 10 becomes 30.
            return prefs.getInt("vitabridge_weather_interval_min", 120).coerceIn(30, 480)
        }

        fun getLastPushSummary(context: Context): Pair<Long, String?> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // Returns 0 and null before any push has been recorded; evaluatePush treats 0 as never
            // pushed.
            return prefs.getLong("vitabridge_weather_last_push_ms", 0L) to
                prefs.getString("vitabridge_weather_last_push_city", null)
        }

        fun isInQuietHours(time: LocalTime): Boolean {
            val start = LocalTime.of(23, 0)
            val end = LocalTime.of(6, 30)
            // The window wraps past midnight, so a time counts if it is at or after 23:00 or
            // before 06:30. 23:30 and 06:29 are quiet; 06:30 and 12:00 are not.
            return if (start.isAfter(end)) !time.isBefore(start) || time.isBefore(end)
            else !time.isBefore(start) && time.isBefore(end)
        }

        /**
         * The order of checks sets priority: a manual refresh bypasses everything, quiet hours
         * then block all other triggers, a city change ignores the throttle, and a reconnect may
         * push inside the interval where other triggers are throttled.
         */
        fun evaluatePush(
            trigger: Trigger,
            nowMs: Long,
            time: LocalTime,
            lastPushMs: Long,
            intervalMinutes: Int,
        ): PushDecision {
            if (trigger == Trigger.MANUAL_REFRESH) return PushDecision("manual_refresh", true)
            if (isInQuietHours(time)) return PushDecision("quiet_hours", false)
            if (trigger == Trigger.CITY_CHANGED) return PushDecision("city_changed", true)
            // Clamped again here so callers passing raw values get the same 30–480 minute bounds;
            // 120 minutes becomes 7,200,000 ms.
            val interval = intervalMinutes.coerceIn(30, 480) * 60_000L
            // lastPushMs of 0 skips the throttle entirely, so the first push after install falls
            // through to interval_elapsed.
            if (lastPushMs > 0L && nowMs - lastPushMs < interval) {
                return if (trigger == Trigger.DEVICE_RECONNECTED) PushDecision("device_reconnected", true)
                else PushDecision("throttled", false)
            }
            return PushDecision("interval_elapsed", true)
        }

        fun recordPushSuccess(context: Context, city: String?, nowMs: Long) {
            // Writes timestamp and city in one editor so a later getLastPushSummary sees them
            // together; apply updates memory at once and persists in the background.
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
                .putLong("vitabridge_weather_last_push_ms", nowMs)
                .putString("vitabridge_weather_last_push_city", city)
                .apply()
        }

        /**
         * Reads date tokens from value up to limit in any order, takes the first match for each
         * field, and returns epoch milliseconds in UTC. Missing or out-of-range fields throw
         * IllegalArgumentException.
         */
        fun parseExpires(limit: Int, value: String): Long {
            var dayOfMonth = -1
            var month = -1
            var year = -1
            var hour = -1
            var minute = -1
            var second = -1

            // A single Matcher is reused, with region and usePattern switched per token, rather
            // than creating one per pattern.
            val matcher = Cookie.TIME_PATTERN.matcher(value)

            var position = dateCharacterOffset(value, 0, limit, false)

            while (position < limit) {
                val tokenEndIndex = dateCharacterOffset(value, position + 1, limit, true)
                matcher.region(position, tokenEndIndex)

                // Each field is filled only while it is still -1, so later tokens that would match
                // again are ignored; the time pattern is tried first, so an h:m:s token is never
                // read as a day or year.
                if (hour == -1 && matcher.usePattern(Cookie.TIME_PATTERN).matches()) {
                    hour = matcher.group(1).toInt()
                    minute = matcher.group(2).toInt()
                    second = matcher.group(3).toInt()
                } else if (dayOfMonth == -1 && matcher.usePattern(Cookie.DAY_OF_MONTH_PATTERN).matches()) {
                    dayOfMonth = matcher.group(1).toInt()
                } else if (month == -1 && matcher.usePattern(Cookie.MONTH_PATTERN).matches()) {
                    val monthString = matcher.group(1).lowercase(Locale.US)
                    // Derives the month from where the lowercased name occurs in the month
                    // pattern's source text, divided by 4.
                    month = Cookie.MONTH_PATTERN.pattern().indexOf(monthString) / 4
                } else if (year == -1 && matcher.usePattern(Cookie.YEAR_PATTERN).matches()) {
                    year = matcher.group(1).toInt()
                }

                position = dateCharacterOffset(value, tokenEndIndex + 1, limit, false)
            }

            if (year in 70..99) {
                year += 1900
            }
            // Two-digit years are widened: 70–99 map to the 1900s and 0–69 to the 2000s, so "99"
            // gives 1999 and "25" gives 2025; four-digit years are left alone.
            if (year in 0..<70) {
                year += 2000
            }
            require(year >= 1601)
            require(month != -1)
            require(dayOfMonth in 1..31)
            require(hour in 0..23)
            require(minute in 0..59)
            require(second in 0..59)
            val calendar = GregorianCalendar(UTC)
            // Non-lenient mode makes timeInMillis throw instead of rolling a date like day 31 of a
            // 30-day month into the next month.
            calendar.isLenient = false
            calendar[Calendar.YEAR] = year
            // Calendar.MONTH is zero-based, hence the subtraction from the parsed month value.
            calendar[Calendar.MONTH] = month - 1
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.SECOND] = second
            calendar[Calendar.MILLISECOND] = 0
            return calendar.timeInMillis
        }
    }
}
