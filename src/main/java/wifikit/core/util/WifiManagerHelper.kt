/*
 * Wraps the system WifiManager and the location checks in one object that fetches the application
 * context on each use. init registers one receiver that turns scan, Wi-Fi state and connection
 * broadcasts into AppEventHub posts, so screens learn of changes through the hub. Scanning takes
 * two steps: startScan asks the system and records the time in ScanThrottle, and scanWifi later
 * reads whatever results the system holds. Connecting builds a WifiConfiguration from the
 * network's security and a password, which is either given or read from SavedPasswordStore.
 */
package wifikit.core.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.AppEvent
import app.events.AppEventHub
import app.wifi.prefs.SavedPasswordStore
import com.elvenor.lwifi.base.BaseApplication
import wifikit.core.bean.WifiInfo

/**
 * The app's way to the system Wi-Fi service: state, scans, saved networks and connecting.
 */
@SuppressLint("MissingPermission")
object WifiManagerHelper {
    private const val LOCATION_REQUEST_CODE = 1001
    /**
     * The context the receiver was registered on. init compares against it by identity, so a
     * repeated call does not register twice.
     */
    private var registeredOn: Context? = null
    /**
     * True only while requestPermissions runs inside checkPermission.
     */
    private var requesting = false

    /**
     * Looked up on every use, not cached.
     */
    private val wifiManager: WifiManager
        get() = BaseApplication.getContext().getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Hands the system's Wi-Fi broadcasts on to AppEventHub as "wifi_1", "wifi_2" and "wifi_3".
     */
    private val receiver = object : BroadcastReceiver() {
        // A receiver registered without a handler runs on the main thread. AppEventHub.post needs
        // that, because it sets LiveData's value directly.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> AppEventHub.post(AppEvent("wifi_1"))
                // Carries the new state, or WIFI_STATE_UNKNOWN when the extra is missing.
                WifiManager.WIFI_STATE_CHANGED_ACTION -> AppEventHub.post(
                    AppEvent("wifi_2", intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN))
                )
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> AppEventHub.post(AppEvent("wifi_3"))
            }
        }
    }

    /**
     * Registers the receiver once for the application.
     */
    fun init() {
        val context = BaseApplication.getContext()
        if (registeredOn === context) return
        val filter = IntentFilter().apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        }
        context.registerReceiver(receiver, filter)
        registeredOn = context
    }

    fun isWifiEnabled(context: Context): Boolean {
        return wifiManager.isWifiEnabled
    }

    fun setWifiEnabled(enabled: Boolean): Boolean {
        return wifiManager.setWifiEnabled(enabled)
    }

    fun isLocationEnabled(): Boolean {
        val context = BaseApplication.getContext()
        return LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    fun isLocationPermissionGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun isLocationPermissionDenied(activity: Activity): Boolean {
        return !isLocationPermissionGranted(activity)
    }

    /**
     * Runs onGranted when fine location is granted, else asks for it; the answer reaches the
     * activity's onRequestPermissionsResult. While a request is pending, Android answers a second
     * one at once, inside the call, with empty results: that answer asks no more.
     */
    fun checkPermission(activity: Activity, onGranted: () -> Unit) {
        // Only fine location is checked here, although the request below asks for both fine and
        // coarse.
        if (isLocationPermissionGranted(activity)) {
            onGranted()
        } else if (!requesting) {
            requesting = true
            try {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    LOCATION_REQUEST_CODE
                )
            } finally {
                // Cleared in finally, so the flag cannot stay set if requestPermissions throws;
                // after the call returns, a new request is allowed again.
                requesting = false
            }
        }
    }

    fun startScan(activity: Activity): Boolean {
        val started = wifiManager.startScan()
        // Only a scan the system accepted counts toward the throttle window; a refused one is not
        // recorded.
        if (started) ScanThrottle.record()
        return started
    }

    fun scanWifi(): List<WifiInfo> {
        // Each BSSID is its own entry, so one network with several access points appears several
        // times.
        return wifiManager.scanResults.map { WifiInfo(it.SSID, it.BSSID, it.capabilities, it.level) }
    }

    /**
     * The connected network; null when not connected.
     */
    fun getConnectedWifi(): WifiInfo? {
        val info = wifiManager.connectionInfo
        // A networkId of -1 means the system reports no network in use.
        if (info == null || info.networkId == -1) return null
        // The system gives a quoted SSID for UTF-8 names, which is unquoted here. capabilities
        // stays empty, so this entry's security reads nopass.
        return WifiInfo(info.ssid.removeSurrounding("\""), info.bssid, level = info.rssi)
    }

    fun getSavedConfiguration(wifi: WifiInfo): WifiConfiguration? {
        // Saved SSIDs are stored with surrounding quotes, so the comparison adds them. A null
        // configuredNetworks gives null.
        return wifiManager.configuredNetworks?.firstOrNull { it.SSID == "\"${wifi.ssid}\"" }
    }

    fun isConnected(): Boolean {
        return getConnectedWifi() != null
    }

    fun connectByNetworkId(networkId: Int, wifi: WifiInfo): Boolean {
        return wifiManager.enableNetwork(networkId, true)
    }

    /**
     * Connects with the password saved for the network; open networks need none.
     */
    fun connect(wifi: WifiInfo): Boolean {
        // With no saved password, an empty string is passed on.
        return connect(wifi, SavedPasswordStore.getAll()[wifi.ssid] ?: "")
    }

    /**
     * False when the password cannot fit the network's security, else connects with it and
     * answers whether the system took the network.
     */
    fun checkPassword(wifi: WifiInfo, password: String): Boolean {
        // Example: WPA with "short" (5 characters) fails here, before any connect is tried, while
        // "cafepass1" (9) fits. WEP accepts 5 or 13 characters of any kind, or 10 or 26 hex
        // digits.
        val fits = when (wifi.security) {
            "WPA" -> password.length in 8..63
            "WEP" -> password.length == 5 || password.length == 13 ||
                (password.length == 10 || password.length == 26) && password.all { Character.digit(it, 16) >= 0 }
            else -> true
        }
        // Short-circuit: a password that does not fit never reaches addNetwork.
        return fits && connect(wifi, password)
    }

    private fun connect(wifi: WifiInfo, password: String): Boolean {
        // Quotes around the SSID and the key mark them as text rather than hex.
        val config = WifiConfiguration().apply {
            SSID = "\"${wifi.ssid}\""
            when (wifi.security) {
                "WPA" -> preSharedKey = "\"$password\""
                "WEP" -> {
                    // A 10- or 26-character key goes in unquoted, as hex; any other length is
                    // quoted as ASCII text.
                    wepKeys[0] = if (password.length == 10 || password.length == 26) password else "\"$password\""
                    wepTxKeyIndex = 0
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    // Shared-key authentication, with no key management, is how this builds a WEP
                    // network.
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                }
                else -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            }
        }
        // addNetwork returns -1 when the system rejects the configuration.
        val networkId = wifiManager.addNetwork(config)
        // Passing true to enableNetwork asks the system to connect to this network, disabling the
        // others.
        return networkId != -1 && wifiManager.enableNetwork(networkId, true)
    }
}
