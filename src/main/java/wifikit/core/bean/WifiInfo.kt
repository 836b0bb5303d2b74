package wifikit.core.bean

import android.net.wifi.WifiConfiguration
import app.wifi.prefs.SavedPasswordStore

/**
 * One network as a scan or the connection reports it, with its saved configuration if any.
 * Two entries with the same key are equal.
 */
class WifiInfo(val ssid: String?, val bssid: String?, val capabilities: String = "", val level: Int = 0) {
    var configuration: WifiConfiguration? = null

    /**
     * The security type as a Wi-Fi QR code names it: WPA (WPA, WPA2, WPA3), WEP or nopass.
     */
    val security: String
        get() = when {
            capabilities.contains("WEP") -> "WEP"
            capabilities.contains("WPA") || capabilities.contains("SAE") -> "WPA"
            else -> "nopass"
        }

    fun getName(): String? = ssid

    fun getConfig(): WifiConfiguration? = configuration

    fun getKey(): String? = ssid

    fun isSaved(): Boolean = configuration != null || SavedPasswordStore.getAll().containsKey(ssid)

    override fun equals(other: Any?): Boolean = other is WifiInfo && other.getKey() == getKey()

    override fun hashCode(): Int = getKey().hashCode()
}
