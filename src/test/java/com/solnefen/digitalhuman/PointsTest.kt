/*
 * Robolectric tests of the points feature against the stub server. account points both server URLs
 * at StubServer, sets the phone and taps tunePill, and each test then checks the points line and
 * the notice.
 */
package com.solnefen.digitalhuman

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PointsTest {

    /**
     * Each test passes a different phone number, which keeps its account apart from the others on
     * the shared stub server.
     */
    private fun account(phone: String): MainActivity = launch().get().apply {
        engine.cloudServerUrl = StubServer.url
        engine.relaySiteUrl = StubServer.url
        engine.registeredPhone = phone
        tunePill.performClick()
    }

    @Test
    fun eachRewardedAdAddsSixtyPoints() {
        val activity = account("13800000001")
        activity.adPill.performClick()
        waitUntil { activity.pointsLine.text.toString() == "算力点：60" }
        activity.adPill.performClick()
        // Two ads give 2 × 60 = 120 points.
        waitUntil { activity.pointsLine.text.toString() == "算力点：120" }
        assertEquals("广告奖励已到账 +60，当前算力点 120", activity.notice.text.toString())
    }

    @Test
    fun rechargeAnswersUnpaidAndAddsNothing() {
        val activity = account("13800000002")
        activity.rechargePill.performClick()
        waitUntil { activity.notice.text.toString() == "本地替身不收款：未创建支付订单，算力点未增加" }
        assertEquals("算力点：0", activity.pointsLine.text.toString())
    }

    @Test
    fun withoutAnAccountTheAdIsRefused() {
        // An empty phone means no account, so the ad must be refused and the balance must stay at
        // 0.
        val activity = account("")
        activity.adPill.performClick()
        waitUntil { activity.notice.text.toString() == "未登录：请先填写手机号或中转站子密钥" }
        assertEquals("算力点：0", activity.pointsLine.text.toString())
    }
}
