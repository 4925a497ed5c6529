/*
 * Library code that the app's shrinker merged into okio/Options.kt: okio's Options trie builder
 * and OkHttp's cookie expiry date parser. The real libraries serve it, so this file stays out of
 * the build (excluded-sources.txt); the app's part moved to VitaBridgeKeepAliveManualCard,
 * VitaBridgeWorkoutDetailIntent and VitaBridgeWeatherWorker.
 */
package okio

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import okhttp3.Cookie
import okhttp3.internal.UTC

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
