/*
 * Receives messages from the speed tester and discards them; NetCheckActivity passes it to the
 * builder.
 */
package com.elvenor.lwifi.activity

import net.speed.tester.MessageCallback

internal object NoOpCallback : MessageCallback {
    override fun onMessage(s: String) {}
}
