/*
 * Library code that the app's shrinker merged into okhttp3/internal/_HeadersCommon.kt: OkHttp's
 * header list helpers and little-endian int packing. The real libraries serve it, so this file
 * stays out of the build (excluded-sources.txt); the app's part moved to VitaBridgeCloudClient,
 * VitaBridgeWeightTrendMath, VitaBridgeAssistantPrompt, VitaBridgePrivacyCard and
 * WatchfaceCenterState.
 */
package okhttp3.internal

import okhttp3.Headers

/**
 * Lenient means the name is not checked. Only the value is trimmed before the name and value are
 * added as two consecutive list entries.
 */
fun commonAddLenient(builder: Headers.Builder, name: String, value: String) {
    builder.namesAndValues += name
    builder.namesAndValues += value.trim()
  }

/**
 * toTypedArray copies the list, so later edits to the builder do not change the built Headers.
 */
fun commonBuild(builder: Headers.Builder): Headers = Headers(builder.namesAndValues.toTypedArray())

/**
 * Pair n is stored at flat positions 2n and 2n+1. For index 1 the name is at 2, and an index past
 * the end throws IndexOutOfBoundsException rather than returning null.
 */
fun commonName(headers: Headers, index: Int) = headers.namesAndValues.getOrNull(index * 2)
    ?: throw IndexOutOfBoundsException("name[$index]")

/**
 * addAll copies the entries into a new list, so editing the returned builder leaves the source
 * headers unchanged.
 */
fun commonNewBuilder(headers: Headers): Headers.Builder {
    val result = Headers.Builder()
    result.namesAndValues.addAll(headers.namesAndValues)
    return result
  }

/**
 * Reads the odd slot of pair index. For index 0 that is flat position 1.
 */
fun commonValue(headers: Headers, index: Int) = headers.namesAndValues.getOrNull(index * 2 + 1)
    ?: throw IndexOutOfBoundsException("value[$index]")

/**
 * Only visible ASCII from 0x21 to 0x7e is allowed, so a space, tab, control character or non-ASCII
 * character in a name throws IllegalArgumentException that reports its hex code and position.
 */
fun headersCheckName(name: String) {
    if (name.isEmpty()) throw IllegalArgumentException("name is empty")
    for (index in name.indices) {
      val ch = name[index]
      require(ch.code in 0x21..0x7e) { "Unexpected char ${"0x%02x".format(ch.code)} at $index in header name: $name" }
    }
  }

/**
 * An empty value passes. Space and tab are allowed here, unlike in names.
 */
fun headersCheckValue(value: String, name: String) {
    for (index in value.indices) {
      val ch = value[index]
      require(ch == '\t' || ch.code in 0x20..0x7e) {
        // For a sensitive header the error message leaves out the value so it does not appear in
        // the exception text.
        val representation = if (isSensitiveHeader(name)) "" else ": $value"
        "Unexpected char ${"0x%02x".format(ch.code)} at $index in $name value$representation"
      }
    }
  }

/**
 * Writes the low byte first. For example, 0x01020304 is stored as 04, 03, 02, 01 starting at
 * offset. The caller must provide four bytes from offset.
 */
fun intToLittleEndian(bytes: ByteArray, i: Int, offset: Int) {
    bytes[offset] = i.toByte()
    bytes[offset + 1] = i.ushr(8).toByte()
    bytes[offset + 2] = i.ushr(16).toByte()
    bytes[offset + 3] = i.ushr(24).toByte()
  }

fun littleEndianToInt(offset: Int, bytes: ByteArray): Int =
    bytes[offset].toInt() and 0xff or
    ((bytes[offset + 1].toInt() and 0xff) shl 8) or
    ((bytes[offset + 2].toInt() and 0xff) shl 16) or
    ((bytes[offset + 3].toInt() and 0xff) shl 24)
