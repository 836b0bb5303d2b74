/*
 * Runs five tests of the current connection in order, each a title paired with a test, and passes
 * each result to a caller's callback. setOnItemClick marks the start item as running and starts a
 * chain on the main-thread handler. Each step waits PAUSE_MS, runs one test, reports it and
 * schedules the next, until the list ends. The tests read the system WifiManager's DHCP data and
 * WifiManagerHelper's scan and connection.
 */
package app.wifi.check

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.oneonestep.faststepwifi.R
import wifikit.core.util.WifiManagerHelper

/**
 * The five security checks of the connected network, run one after another from position start.
 */
class ScanAdapter(context: Context, private val start: Int) {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each DHCP test passes when its field is nonzero, and a null dhcpInfo counts as 0 and fails.
     * The signal test needs an RSSI above -85, so exactly -85 fails, and so does no connection,
     * which falls back to MIN_RSSI.
     */
    private val checks: List<Pair<WifiCheckData, () -> Boolean>> = listOf(
        WifiCheckData(context.getString(R.string.check_encryption)) to {
            // Passes only when the connected BSSID appears in the current scan and that entry's
            // security is WPA. Being unconnected, or missing from the scan, gives false.
            WifiManagerHelper.getConnectedWifi()
                ?.let { connected -> WifiManagerHelper.scanWifi().firstOrNull { it.bssid == connected.bssid } }
                ?.security == "WPA"
        },
        WifiCheckData(context.getString(R.string.check_ip_address)) to { (wifiManager.dhcpInfo?.ipAddress ?: 0) != 0 },
        WifiCheckData(context.getString(R.string.check_gateway)) to { (wifiManager.dhcpInfo?.gateway ?: 0) != 0 },
        WifiCheckData(context.getString(R.string.check_dns)) to { (wifiManager.dhcpInfo?.dns1 ?: 0) != 0 },
        WifiCheckData(context.getString(R.string.check_signal)) to { (WifiManagerHelper.getConnectedWifi()?.level ?: MIN_RSSI) > MIN_RSSI }
    )

    fun getItems(): List<WifiCheckData> = checks.map { it.first }

    /**
     * Starts the run; each result goes to onItemClick with the check's position.
     */
    fun setOnItemClick(onItemClick: (Int, Any, Boolean) -> Unit) {
        // start must lie in 0..4 or this throws. Only the start item's state is set here; later
        // items' states are not touched by this class.
        checks[start].first.state = 1
        runCheck(start, onItemClick)
    }

    private fun runCheck(pos: Int, onItemClick: (Int, Any, Boolean) -> Unit) {
        if (pos >= checks.size) return
        // Example: with start 2 the callback gets positions 2, 3 and 4, at about 0.8, 1.6 and 2.4
        // seconds.
        handler.postDelayed({
            val (item, check) = checks[pos]
            onItemClick(pos, item, check())
            runCheck(pos + 1, onItemClick)
        }, PAUSE_MS)
    }

    private companion object {
        const val PAUSE_MS = 800L
        // Below this RSSI the signal is too weak to use.
        const val MIN_RSSI = -85
    }
}
