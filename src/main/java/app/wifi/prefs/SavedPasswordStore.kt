package app.wifi.prefs

import org.json.JSONObject

/**
 * Wi-Fi passwords the user typed or scanned, SSID to password, kept as one JSON string.
 */
object SavedPasswordStore : PrefsStore("saved_passwords") {
    private const val KEY_PASSWORDS = "passwords"

    fun getAll(): MutableMap<String, String> {
        val json = JSONObject(getString(KEY_PASSWORDS, "{}")!!)
        return json.keys().asSequence().associateWithTo(mutableMapOf()) { json.getString(it) }
    }

    fun saveAll(passwords: Map<String, String>) {
        putValue(KEY_PASSWORDS, JSONObject(passwords).toString())
    }
}
