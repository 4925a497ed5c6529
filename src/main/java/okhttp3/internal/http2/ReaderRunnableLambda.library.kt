/*
 * OkHttp's HTTP/2 callbacks that the app's shrinker merged into ReaderRunnableLambda (now
 * vitabridge/ui/TwoValueAction.kt): classId 0 hands a new stream to the connection listener,
 * 26 merges a settings update into a connection and queues classId 27, which hands the merged
 * settings to the listener. The real OkHttp serves it, so this file stays out of the build
 * (excluded-sources.txt).
 */
package okhttp3.internal.http2

import java.io.IOException

import kotlin.jvm.internal.Ref

import okhttp3.internal.platform.Platform

class ReaderRunnableLambda(private val first: Any?, private val second: Any?, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0.toByte() -> {
                val connection = first as Http2Connection
                val stream = second as Http2Stream
                try {
                    // Hands a newly opened stream to the connection listener on the caller's
                    // thread.
                    connection.listener.onStream(stream)
                } catch (e: IOException) {
                    // An IOException from the listener is logged at level 4 with the connection
                    // name, then the stream is closed with PROTOCOL_ERROR; the exception is not
                    // rethrown.
                    Platform.get().log(4, "Http2Connection.Listener failure for " + connection.connectionName, e)
                    try {
                        // A second IOException while closing is swallowed, so a failing listener
                        // never escapes this callback.
                        stream.close(ErrorCode.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
                Unit
            }
            26.toByte() -> {
                val readerRunnable = first as Http2Connection.ReaderRunnable
                val settings = second as Settings
                val merged = Ref.ObjectRef<Settings>()
                val connection = readerRunnable.`this$0` as Http2Connection
                var delta = 0L
                var streamsToNotify: Array<Http2Stream>? = null
                // Locks the writer first and then the connection, so the stored settings and the
                // acknowledgement sent to the peer change together.
                synchronized(connection.writer) {
                    synchronized(connection) {
                        val peerSettings = connection.peerSettings
                        val mergedSettings = Settings()
                        // Starts from a copy of every set slot in the current peer settings, then
                        // overlays each slot set in the new frame, so slots the frame does not set
                        // keep their old values.
                        for (i in 0 until 10) {
                            if (peerSettings.isSet(i)) {
                                mergedSettings.set(i, peerSettings[i])
                            }
                        }
                        for (i in 0 until 10) {
                            if (settings.isSet(i)) {
                                mergedSettings.set(i, settings[i])
                            }
                        }
                        merged.element = mergedSettings
                        // For example, a current initial window of 65535 and a new one of 131070
                        // give a delta of 65535, which is added to each stream's write allowance.
                        delta = mergedSettings.initialWindowSize.toLong() - peerSettings.initialWindowSize
                        // Streams are captured only when the window changed and streams exist, so
                        // their limits can be adjusted after the locks are released.
                        if (delta != 0L && !connection.streams.isEmpty()) {
                            streamsToNotify = connection.streams.values.toTypedArray()
                        }
                        connection.peerSettings = merged.element
                        // Listener notification runs later on the settings listener queue as
                        // classId 27, so no listener code runs while these locks are held.
                        connection.settingsListenerQueue.execute(connection.connectionName + " onSettings") {
                            ReaderRunnableLambda(connection, merged, 27).invoke()
                        }
                    }
                    try {
                        // Applies and acknowledges the merged settings; if this fails, the whole
                        // connection is closed with PROTOCOL_ERROR.
                        connection.writer.applyAndAckSettings(merged.element)
                    } catch (e: IOException) {
                        val code = ErrorCode.PROTOCOL_ERROR
                        connection.close(code, code, e)
                    }
                }
                val streams = streamsToNotify
                if (streams != null) {
                    for (stream in streams) {
                        // Each stream's limit is changed under that stream's own monitor, after
                        // the connection locks are released.
                        synchronized(stream) {
                            stream.writeBytesMaximum += delta
                            // Only a larger window wakes writers blocked on this stream; a smaller
                            // one just lowers their limit.
                            if (delta > 0L) {
                                (stream as java.lang.Object).notifyAll()
                            }
                        }
                    }
                }
                Unit
            }
            else -> {
                // Reached by classId 27, which branch 26 queues, and by any other unmatched id;
                // passes the merged settings to the listener.
                val connection = first as Http2Connection
                val merged = second as Ref.ObjectRef<*>
                connection.listener.onSettings(connection, merged.element as Settings)
                Unit
            }
        }
    }
}
