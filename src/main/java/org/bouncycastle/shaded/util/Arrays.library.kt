/*
 * Library code that the app's shrinker merged into org/bouncycastle/shaded/util/Arrays.kt: byte
 * array helpers and OkHttp's body stripping. The real libraries serve it, so this file stays out
 * of the build (excluded-sources.txt); the app's part moved to VitaBridgePreferenceRows and
 * VitaBridgeMetrics.
 */
@file:JvmName("Arrays")

package org.bouncycastle.shaded.util

import kotlin.math.min
import okhttp3.Response
import okhttp3.internal.UnreadableResponseBody

/**
 * Clones the specified array. Returns null if the input array is null.
 */
fun ByteArray?.clone(): ByteArray? = this?.clone()

/**
 * Copies the specified range of the specified array into a new array.
 */
fun ByteArray.copyOfRange(from: Int, to: Int): ByteArray? {
    // A from greater than to throws IllegalArgumentException. A to beyond the array end leaves the
    // extra result bytes at zero, since only size - from bytes are copied; size 4, from 2, to 6
    // gives four bytes, two copied.
    require(from <= to) { "$from > $to" }
    val result = ByteArray(to - from)
    System.arraycopy(this, from, result, 0, min(size - from, to - from))
    return result
}

/**
 * Returns a copy of response whose body is an UnreadableResponseBody with the same content type
 * and length. The status, headers and other builder fields carry over unchanged.
 */
fun stripBody(response: Response): Response {
    val builder = response.newBuilder()
    val body = response.body
    builder.body(UnreadableResponseBody(body.contentType(), body.contentLength()))
    return builder.build()
}
