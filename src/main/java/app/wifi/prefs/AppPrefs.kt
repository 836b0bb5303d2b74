package app.wifi.prefs

/**
 * The app's own flags.
 */
object AppPrefs : PrefsStore("app_prefs") {
    private const val KEY_PRIVACY_AGREED = "privacy_agreed"

    /**
     * True once the user has agreed to the privacy terms.
     */
    fun canInit(): Boolean {
        return getString(KEY_PRIVACY_AGREED, null) == "true"
    }
}
