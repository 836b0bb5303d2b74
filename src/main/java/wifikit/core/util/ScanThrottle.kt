package wifikit.core.util

import android.os.Build
import android.os.SystemClock

/**
 * Android 9 and later let a foreground app start four scans in two minutes.
 */
object ScanThrottle {
    private const val MAX_SCANS = 4
    private const val WINDOW_MS = 2 * 60 * 1000L
    private val scanTimes = ArrayDeque<Long>()

    fun record() {
        scanTimes.addLast(SystemClock.elapsedRealtime())
        if (scanTimes.size > MAX_SCANS) scanTimes.removeFirst()
    }

    fun isThrottled(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && scanTimes.size == MAX_SCANS &&
            SystemClock.elapsedRealtime() - scanTimes.first() < WINDOW_MS
    }
}
