package app

/**
 * One event of the app's hub: its type, such as "wifi_1", and what it carries.
 */
data class AppEvent(val type: String, val data: Any? = null)
