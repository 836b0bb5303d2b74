// Stand-in for the outside speed-test library, which can't be had: only what NetCheckActivity calls.
package net.speed.tester

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads the url for the set duration or until the body ends, on a thread of its own, and
 * reports the bytes and bytes per second to the listener. Host and type are kept as given.
 */
class SpeedTester private constructor(
    private val url: String?,
    private val duration: Long,
    private val messageCallback: MessageCallback?,
    private val listener: SpeedListener?
) {

    fun start() {
        thread(name = "speed-tester") { download() }
    }

    private fun download() {
        listener?.onStart()
        val startedAt = System.currentTimeMillis()
        var reportedAt = startedAt
        var total = 0L
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (System.currentTimeMillis() - startedAt < duration) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        val now = System.currentTimeMillis()
                        if (now - reportedAt >= 1000) {
                            listener?.onSpeedChange(total, bytesPerSecond(total, now - startedAt))
                            reportedAt = now
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            messageCallback?.onMessage(e.toString())
        }
        listener?.finishSpeed(total, bytesPerSecond(total, System.currentTimeMillis() - startedAt))
    }

    private fun bytesPerSecond(bytes: Long, millis: Long): Long = bytes * 1000 / maxOf(millis, 1)

    class Builder {
        private var host: String? = null
        private var url: String? = null
        private var type: Int = 0
        private var duration: Long = 0
        private var messageCallback: MessageCallback? = null
        private var listener: SpeedListener? = null

        fun setHost(host: String) = apply { this.host = host }

        fun setUrl(url: String) = apply { this.url = url }

        fun setType(type: Int) = apply { this.type = type }

        fun setDuration(duration: Long) = apply { this.duration = duration }

        fun setMessageCallback(callback: MessageCallback) = apply { this.messageCallback = callback }

        fun setListener(listener: SpeedListener) = apply { this.listener = listener }

        fun build(): SpeedTester = SpeedTester(url, duration, messageCallback, listener)
    }
}
