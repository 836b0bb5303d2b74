// Stand-in for the outside speed-test library, which can't be had: only what NetCheckActivity calls.
package net.speed.tester

interface MessageCallback {
    fun onMessage(s: String)
}
