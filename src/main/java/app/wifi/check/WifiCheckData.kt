package app.wifi.check

/**
 * One security check: its title and state (0 waiting, 1 running, 3 passed, 4 failed).
 */
class WifiCheckData(val title: String) {
    var state: Int = 0
}
