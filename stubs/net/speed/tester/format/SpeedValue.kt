// Stand-in for the outside speed-test library, which can't be had: only what NetCheckActivity calls.
package net.speed.tester.format

import java.text.DecimalFormat

/**
 * A speed in bytes per second as one decimal and its unit: B/s, KB/s or MB/s, in steps of 1024.
 */
class SpeedValue private constructor(val value: String, val unit: String) {
    companion object {
        private val UNITS = arrayOf("B/s", "KB/s", "MB/s")

        /**
         * Throws for a value that is not a number, such as the average of no samples.
         */
        fun of(bytesPerSecond: Number): SpeedValue {
            var speed = bytesPerSecond.toDouble()
            require(!speed.isNaN()) { "not a speed: $bytesPerSecond" }
            var unit = 0
            while (speed >= 1024 && unit < UNITS.size - 1) {
                speed /= 1024
                unit++
            }
            return SpeedValue(DecimalFormat("0.0").format(speed), UNITS[unit])
        }
    }
}
