/*
 * Library code that the app's shrinker merged into org/mapsforge/core/util/Utils.kt: an int array
 * search, string hashing and OkHttp's status line parser. The real libraries serve it, so this file
 * stays out of the build (excluded-sources.txt); the app's part moved to VitaBridgeButtons and
 * its callers.
 */
@file:JvmName("Utils")

package org.mapsforge.core.util

import java.net.ProtocolException

import okhttp3.Protocol
import okhttp3.internal.http.StatusLine

/**
 * Linear scan that returns on the first match; an empty array gives false.
 */
fun contains(values: IntArray, value: Int): Boolean {
    for (element in values) {
        if (element == value) {
            return true
        }
    }
    return false
}

/** Hash codes of the given strings, in list order. */
fun convertListString(list: ArrayList<String>): IntArray {
    // String.hashCode values are not unique, so different strings can give equal entries, and
    // duplicate strings always do.
    val hashes = IntArray(list.size)
    for (i in 0 until list.size) {
        hashes[i] = list[i].hashCode()
    }
    return hashes
}

@Throws(ProtocolException::class)
fun parse(statusLine: String): StatusLine {
    // Accepts HTTP/1.0 or HTTP/1.1, ICY read as HTTP/1.0, and SOURCETABLE read as HTTP/1.1; any
    // other prefix throws.
    var protocol = Protocol.HTTP_1_0
    val codeStart: Int
    if (statusLine.startsWith("HTTP/1.")) {
        // In HTTP/1.1 200 OK the minor version is at index 7, the space at 8 and the code starts
        // at 9, so a shorter line or a non-space at 8 is rejected.
        if (statusLine.length < 9 || statusLine[8] != ' ') {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        // Only minor versions 0 and 1 pass; HTTP/1.2 throws.
        when (statusLine[7] - '0') {
            0 -> protocol = Protocol.HTTP_1_0
            1 -> protocol = Protocol.HTTP_1_1
            else -> throw ProtocolException("Unexpected status line: $statusLine")
        }
        codeStart = 9
    } else if (statusLine.startsWith("ICY ")) {
        codeStart = 4
    } else if (statusLine.startsWith("SOURCETABLE ")) {
        codeStart = 12
        protocol = Protocol.HTTP_1_1
    } else {
        throw ProtocolException("Unexpected status line: $statusLine")
    }

    // The code is exactly three characters: for ICY 200 OK it is read from indexes 4 to 6.
    if (statusLine.length < codeStart + 3) {
        throw ProtocolException("Unexpected status line: $statusLine")
    }
    // Non-numeric text in those three characters, as in ICY 2x0, throws instead of producing a
    // code.
    val code = statusLine.substring(codeStart, codeStart + 3).toIntOrNull()
        ?: throw ProtocolException("Unexpected status line: $statusLine")

    // An optional reason phrase follows the code after a single space.
    val message = if (statusLine.length > codeStart + 3) {
        // Text right after the code with no space, as in HTTP/1.1 2000, throws. HTTP/1.1 200 with
        // nothing after it gives an empty message.
        if (statusLine[codeStart + 3] != ' ') {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        statusLine.substring(codeStart + 4)
    } else {
        ""
    }
    return StatusLine(protocol, code, message)
}
