/*
 * Robolectric tests for connecting to a live room from pasted share text and speaking viewers'
 * comments on stage. Comments are injected by calling the JavaScript interface registered on the
 * collector's WebView, as the room page's script would. The tests cover link extraction, the
 * server's error text, local room id resolution without a server, a second room replacing one
 * still resolving, and dropping a repeated comment.
 */
package com.solnefen.digitalhuman

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveCommentsTest {

    /** What the sniffer script in the room page does for each visible comment. */
    private fun pageSendsComment(activity: MainActivity, user: String, text: String) {
        // The bridge object is fetched from the WebView shadow and onComment is invoked by
        // reflection with accessibility forced on.
        val bridge = shadowOf(activity.collector.companionWebView).getJavascriptInterface("LiveDanmakuBridge")
        bridge.javaClass.getMethod("onComment", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(bridge, user, text)
        // Idling the main looper runs whatever the comment posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connect(activity: MainActivity, shareText: String) {
        activity.linkInput.setText(shareText)
        activity.connectPill.performClick()
    }

    /** Runs the main looper one task at a time until cond holds, then stops the collector before any poll of the live site goes out. */
    private fun runUntilThenStop(activity: MainActivity, cond: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 500 steps: a busy looper runs one task, an idle one sleeps 20 ms for background
        // work, so sleeping is bounded to about 10 s.
        repeat(500) { if (!cond()) if (looper.isIdle) Thread.sleep(20) else looper.runOneTask() }
        activity.collector.stop()
    }

    @Test
    fun shareLinkConnectsAndViewerQuestionsAreReadOnStage() {
        val activity = launch().get()
        activity.engine.cloudServerUrl = StubServer.url
        // Mutes the speaker before any comment is spoken.
        activity.speakerPill.performClick()
        connect(activity, "快来看我的直播 https://live.douyin.com/772233 复制打开")
        val webView = shadowOf(activity.collector.companionWebView)
        // Only the link inside the share text is loaded.
        waitUntil { webView.lastLoadedUrl == "https://live.douyin.com/772233" }
        // The whole pasted text, not just the link, is what gets saved.
        assertEquals("快来看我的直播 https://live.douyin.com/772233 复制打开", activity.engine.savedLiveShareLink)
        // Comments are sent only after the collector has injected its script calling onComment.
        waitUntil { webView.lastEvaluatedJavascript?.contains("LiveDanmakuBridge.onComment") == true }

        pageSendsComment(activity, "小王", "这个套餐周末能用吗")
        assertEquals("小王：这个套餐周末能用吗", activity.subtitle.text.toString())
        // The platform label shown while speaking comes from the collector.
        assertEquals("抖音直播", activity.avatarLabel.text.toString())

        activity.connectPill.performClick()
        assertFalse(activity.collector.isRunning)
    }

    @Test
    fun textWithoutRoomOrLinkFailsWithTheServersMessage() {
        val activity = launch().get()
        activity.engine.cloudServerUrl = StubServer.url
        connect(activity, "随便说点什么")
        waitUntil { activity.danmakuStatus.text.toString() == "没有找到直播间链接或房间号，请粘贴完整的分享口令" }
        assertFalse(activity.collector.isRunning)
    }

    @Test
    fun roomIdsResolveLocallyWhenNoServerAnswers() {
        val activity = launch().get()
        // No cloudServerUrl is set in this test, so resolution is local.
        connect(activity, "123456789012")
        waitUntil { shadowOf(activity.collector.companionWebView).lastLoadedUrl == "https://live.douyin.com/123456789012" }

        activity.connectPill.performClick()
        assertFalse(activity.collector.isRunning)
        // An 8-digit number resolves to a room id saved in biliRoomId.
        connect(activity, "21452505")
        runUntilThenStop(activity) { activity.engine.biliRoomId.isNotEmpty() }
        assertEquals("21452505", activity.engine.biliRoomId)
    }

    @Test
    fun aSecondRoomGivenWhileTheFirstStillResolvesReplacesIt() {
        val activity = launch().get()
        activity.engine.cloudServerUrl = StubServer.url
        connect(activity, "21452505")
        activity.connectPill.performClick()
        connect(activity, "https://live.kuaishou.com/u/abc")
        runUntilThenStop(activity) { activity.collector.currentPlatformLabel == "快手直播" }
        // The replaced first room never stores its room id.
        assertEquals("", activity.engine.biliRoomId)
    }

    @Test
    fun aRepeatedCommentIsDroppedOnce() {
        val activity = launch().get()
        activity.engine.cloudServerUrl = StubServer.url
        activity.speakerPill.performClick()
        connect(activity, "https://live.kuaishou.com/u/abc")
        waitUntil { activity.collector.isRunning && activity.collector.currentPlatformLabel == "快手直播" }
        pageSendsComment(activity, "阿强", "有没有优惠券")
        // Advances the looper clock 20 s so tasks posted by the first comment have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        Thread.sleep(4600) // comments are passed on at most once per 4.5 s of wall-clock time
        pageSendsComment(activity, "阿强", "有没有优惠券")
        // The repeat, though past the 4.5 s gate, starts no speech.
        assertFalse(activity.isCurrentlySpeaking)
        pageSendsComment(activity, "阿强", "什么时候发货")
        // A new comment from the same user is spoken.
        assertEquals("阿强：什么时候发货", activity.subtitle.text.toString())
    }
}
