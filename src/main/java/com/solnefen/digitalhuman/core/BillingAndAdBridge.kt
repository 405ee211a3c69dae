/*
 * Sends JSON POST requests on a single background thread and reports the outcome on the UI thread.
 * launchRewardedAd shows a toast and reports a fixed 60-point reward to the cloud server, updating
 * the engine's cached balance when the server answers ok. launchPaymentSdk asks the relay site to
 * create an order and opens the returned checkout URL through a view intent. Both identify the
 * user by registered phone, falling back to the relay sub key, and both deliver success and
 * message to the callback.
 */
package com.solnefen.digitalhuman.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 激励视频奖励与支付下单的服务端桥接：
 * 1. 激励视频奖励回调（+60 算力点）
 * 2. 通过中转站创建支付订单并拉起收银台
 */
object BillingAndAdBridge {

    /**
     * A single thread runs all requests in order, so a payment request queued behind a slow reward
     * call waits for it to finish.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    fun launchRewardedAd(
        activity: Activity,
        engine: LocalAutonomousEngine,
        onCompleted: (success: Boolean, message: String) -> Unit
    ) {
        // 直接向服务端上报广告奖励，奖励 60 算力点
        Toast.makeText(activity, "正在播放激励视频 (+60 算力点)...", Toast.LENGTH_SHORT).show()
        notifyServerAdReward(activity, engine, 60, onCompleted)
    }

    fun launchPaymentSdk(
        activity: Activity,
        engine: LocalAutonomousEngine,
        amountFen: Int,
        addPoints: Int,
        payType: String = "wxpay",
        onCompleted: (success: Boolean, message: String) -> Unit
    ) {
        // A blank or whitespace-only phone falls back to the sub key. This value is read on the
        // caller's thread before the task is queued.
        val targetPhone = engine.registeredPhone.ifBlank { engine.officialRelaySubKey }
        io.execute {
            try {
                val url = URL("${engine.relaySiteUrl}/api/pay/create")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 12000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                val payload = JSONObject()
                    .put("target", targetPhone)
                    .put("amount_fen", amountFen)
                    .put("add_points", addPoints)
                    .put("pay_type", payType)
                    .put("product_name", "原野AI算力充值")
                    .toString()
                // Closing the writer flushes the body before responseCode sends the request and
                // reads the reply.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload) }

                val code = conn.responseCode
                // For non-2xx codes the error stream is read so the server's JSON message can
                // still be shown. A null stream becomes "{}", so every lookup falls back to its
                // default.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: "{}"
                conn.disconnect()
                // A body that is not JSON makes this throw, and the catch below reports the
                // failure with the exception message.
                val json = JSONObject(text)
                val checkoutUrl = json.optString("checkout_url", "")
                activity.runOnUiThread {
                    // Both conditions are required. For example, ok true with no checkout_url
                    // falls to the else branch.
                    if (json.optBoolean("ok") && checkoutUrl.isNotBlank()) {
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
                            onCompleted(true, "已拉起安全收银台（订单 ${json.optString("out_trade_no")}），支付后自动入账")
                        } catch (_: Exception) {
                            // If no activity can handle the URL, the link is returned in the
                            // message so the user can open it by hand.
                            onCompleted(false, "请用浏览器打开支付链接：$checkoutUrl")
                        }
                    } else {
                        onCompleted(false, json.optString("message", "请先在中转站后台填入完整商户MD5密钥，或使用充值卡密核销"))
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    onCompleted(false, e.message ?: "创建支付订单网络异常")
                }
            }
        }
    }

    private fun notifyServerAdReward(
        activity: Activity,
        engine: LocalAutonomousEngine,
        rewardPoints: Int,
        onCompleted: (success: Boolean, message: String) -> Unit
    ) {
        val targetPhone = engine.registeredPhone.ifBlank { engine.officialRelaySubKey }
        io.execute {
            try {
                val url = URL("${engine.cloudServerUrl}/api/sdk/ad-reward")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8000
                    readTimeout = 12000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                val payload = JSONObject()
                    .put("target", targetPhone)
                    .put("ad_network", "reward_video_sdk")
                    .put("reward_points", rewardPoints)
                    .toString()
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload) }
                val code = conn.responseCode
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: "{}"
                conn.disconnect()
                val json = JSONObject(text)
                if (json.optBoolean("ok")) {
                    // The server's remaining_points is preferred. If it is absent, the reward is
                    // added locally, so a cached 100 becomes 160. This write happens on the
                    // executor thread.
                    engine.cachedRemainingPoints = json.optInt("remaining_points", engine.cachedRemainingPoints + rewardPoints)
                }
                activity.runOnUiThread {
                    // A missing ok field counts as failure.
                    onCompleted(json.optBoolean("ok", false), json.optString("message", "广告奖励已发放"))
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    onCompleted(false, e.message ?: "回调网络异常")
                }
            }
        }
    }
}
