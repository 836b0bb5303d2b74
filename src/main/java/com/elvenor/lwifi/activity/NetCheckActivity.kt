/*
 * Measures download speed. A tap on the test label calls testSpeed, which resets the counters,
 * starts a main-thread Handler that samples total device traffic every second, and builds and
 * starts a 10 second SpeedTester on an IO coroutine. When finishSpeed arrives, the work moves to
 * the main thread: sampling stops, the average and peak of the per-second byte deltas are
 * formatted with SpeedValue and shown in two colored labels, and testing and tester are cleared
 * for the next run. onDestroy removes the pending sampling message.
 */
package com.elvenor.lwifi.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.elvenor.lwifi.base.BaseActivity
import com.oneonestep.faststepwifi.R
import net.speed.tester.SpeedListener
import net.speed.tester.SpeedTester
import net.speed.tester.format.SpeedValue
import core.wifi.main.util.ToastUtil
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetCheckActivity : BaseActivity(R.layout.activity_net_check) {

    /**
     * Set by testSpeed and cleared only in finishSpeed's main-thread block; while it is true, the
     * click handler refuses to start another run.
     */
    private var testing = false
    private var bytesDelta = 0L //增量

    private var tester: SpeedTester? = null
    private var avgText: String = ""
    private var maxText: String = ""
    private var maxSpeed: Long = 0 //最大速度
    private var samples: ArrayList<Long> = arrayListOf() //速度采样集合

    private val downloadUrls = arrayListOf(
    "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
    "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
    "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
    "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk",
    "http://down.360safe.com/yunpan/360yunpan_android_6.3.16_1003.apk")

    val speedFormat: DecimalFormat = DecimalFormat("0.0")
    /**
     * Runs once per second on the main thread: records one traffic delta sample, updates the peak
     * and shows the value in KB. It reschedules itself until finishSpeed or onDestroy removes
     * message 0.
     */
    private val handler = Handler(Looper.getMainLooper()) {
        // This must be read before updateTrafficDelta, because that call replaces the -1 sentinel
        // with the first total.
        val baseline = lastTotalBytes == -1L
        val bytes = this.updateTrafficDelta()
        if (!baseline) samples.add(bytes)
        this.updateMaxSpeed(bytes)
        val mTVSpeed = findViewById<TextView>(R.id.tv_content)//网速数率
        // Divided as a double, so 3500 bytes shows "3.4".
        mTVSpeed.text = speedFormat.format(bytes / 1024.0) //KB
        // it.target is this handler, so the same message 0 is queued again; returning false also
        // lets the plain Handler's empty handleMessage run.
        it.target.sendEmptyMessageDelayed(0, 1000)
        false
    }

    private fun applyColoredText(source: String, color: ForegroundColorSpan, targetView: TextView) {
        val builder = SpannableStringBuilder()
        builder.append(source)
        // The span covers the whole text.
        builder.setSpan(color, 0, source.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        targetView.setHighlightColor(0)
        targetView.movementMethod = LinkMovementMethod.getInstance()
        targetView.text = builder
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarColor(this.resources.getColor(R.color.main_color))
        this.setupListeners()
    }

    override fun onDestroy() {
        // finishSpeed no longer runs once the scope is cancelled, so the sampling loop stops here.
        this.handler.removeMessages(0)
        super.onDestroy()
    }

    private var lastTotalBytes: Long = -1 // 上次总流量
    private fun updateTrafficDelta(): Long {
        // Sums received and sent bytes for the whole device since boot, so traffic from other apps
        // is counted too.
        val totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        if (lastTotalBytes == -1L) {
            lastTotalBytes = totalBytes
            // On the first tick this returns the current delta, which is 0 after a reset; the
            // handler keeps it out of the samples.
            return bytesDelta
        }
        // 流量增量 = 当前总流量 - 上次总流量
        bytesDelta = totalBytes - lastTotalBytes
        // Storing the new total makes the next call measure only the following second. For
        // example, totals of 10,000,000 and then 10,512,000 give 512,000 bytes, shown as 500.0.
        lastTotalBytes = totalBytes
        return bytesDelta
    }

    private fun setupListeners() {
        val mClose = findViewById<ImageView>(R.id.iv_net_check_back) //返回
        mClose.setOnClickListener {
            this.finish()
        }
        val mTestBtn = findViewById<TextView>(R.id.net_check_lottie) //重新测速
        mTestBtn.setOnClickListener {
            if (!testing) { // 避免重复测速
                this.testSpeed(true)
                mTestBtn.post {
                    val textView = findViewById<TextView>(R.id.net_check_lottie)
                    textView.text = "测速中"
                }
            } else {
                ToastUtil.show("正在测速中")
            }
        }
    }

    /**
     * Called from finishSpeed's main-thread block after avgText and maxText are set; it colors
     * both labels and restores the button text.
     */
    private fun displayResults() {
        val avgTextColor =
            ForegroundColorSpan(Color.parseColor("#FF3B7CF0"))  //蓝色
        val avgTextView = findViewById<TextView>(R.id.img_one_one)// 网速状态文本
        this.applyColoredText(avgText, avgTextColor, avgTextView)

        val maxTextColor = ForegroundColorSpan(Color.parseColor("#FFA860F4")) //紫色
        val maxTextView = findViewById<TextView>(R.id.img_two_two)// 网速状态文本
        this.applyColoredText(maxText, maxTextColor, maxTextView)

        val mTestBtn = findViewById<TextView>(R.id.net_check_lottie)
        mTestBtn.post {
            val textView = findViewById<TextView>(R.id.net_check_lottie)
            textView.text = "重新测速"
        }
    }

    /**
     * Keeps the largest per-tick byte delta of the run; maxSpeed starts at 0 after a reset.
     */
    private fun updateMaxSpeed(speed: Long) {
        if (speed > maxSpeed) {
            maxSpeed = speed
        }
    }

    /**
     * Every call in this file passes reset = true, so each run starts with empty samples and a
     * fresh baseline.
     */
    private fun testSpeed(reset: Boolean) {
        this.testing = true
        if (reset) {
            this.lastTotalBytes = -1
            this.bytesDelta = 0
            this.maxSpeed = 0
            this.samples.clear()
        }
        // A delay of 0 takes the baseline sample right away; later ticks follow every 1000 ms.
        this.handler.sendEmptyMessageDelayed(0, 0)
        this.lifecycleScope.launch {
            // Building and starting the tester happen off the main thread; only the null check
            // decides whether a new instance is built.
            withContext(Dispatchers.IO) {
                if (this@NetCheckActivity.tester == null) {
                    val builder = SpeedTester.Builder()
                    builder.setHost("182.61.200.6")
                    builder.setUrl(downloadUrls[0]) // 下载链接
                    builder.setType(6) // 类型
                    builder.setDuration(10 * 1000L) // 测速时间
                    builder.setMessageCallback(NoOpCallback)
                    builder.setListener(object : SpeedListener {
                        override fun onStart() {}

                        @SuppressLint("SetTextI18n")
                        override fun finishSpeed(size: Long, speed: Long) {
                            // Launching on Dispatchers.Main puts these reads and UI updates on the
                            // same thread as the sampling handler, whatever thread calls
                            // finishSpeed.
                            this@NetCheckActivity.lifecycleScope.launch(Dispatchers.Main) {
                                // Removing message 0 first ends the sampling loop, so the numbers
                                // read below are final.
                                this@NetCheckActivity.handler.removeMessages(0)
                                val maxFormat = SpeedValue.of(this@NetCheckActivity.maxSpeed)
                                val avgTotal = this@NetCheckActivity.samples.sum().toFloat()
                                val avgFormat = try {
                                    // Averages the samples; for example, 100,000, 300,000 and
                                    // 200,000 bytes give 200,000. With an empty list, the float
                                    // division gives NaN instead of throwing. The catch only takes
                                    // over if SpeedValue.of throws, and then the peak is shown as
                                    // the average.
                                    SpeedValue.of(avgTotal / this@NetCheckActivity.samples.size)
                                } catch (e: Exception) {
                                    maxFormat
                                }
                                avgText = avgFormat.value + avgFormat.unit
                                maxText = maxFormat.value + maxFormat.unit
                                displayResults()
                                // Clearing testing re-enables the button, and clearing tester
                                // makes the next testSpeed build a new instance.
                                testing = false
                                tester = null
                            }
                        }

                        override fun onSpeedChange(size: Long, speed: Long) {}
                    })
                    this@NetCheckActivity.tester = builder.build()
                }
                this@NetCheckActivity.tester?.start()
            }
        }
    }
}
