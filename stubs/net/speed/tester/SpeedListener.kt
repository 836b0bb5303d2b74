// Stand-in for the outside speed-test library, which can't be had: only what NetCheckActivity calls.
package net.speed.tester

interface SpeedListener {
    fun onStart()

    fun onSpeedChange(size: Long, speed: Long)

    fun finishSpeed(size: Long, speed: Long)
}
