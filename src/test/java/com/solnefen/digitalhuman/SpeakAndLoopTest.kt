package com.solnefen.digitalhuman

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SpeakAndLoopTest {

    @Before
    fun playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
    }

    private fun relayActivity(): MainActivity = launch().get().apply {
        engine.ttsChannel = "relay_tts"
        engine.relaySiteUrl = StubServer.url
        engine.officialRelaySubKey = "sub-key"
    }

    private fun cachedAudio(activity: MainActivity) =
        File(activity.filesDir, "tts_audio_cache_v62").listFiles()!!.filter { it.length() > 256 }

    @Test
    fun typedTextIsFetchedFromTheRelayAndShownOnStage() {
        val activity = relayActivity()
        activity.input.setText("欢迎来到直播间")
        activity.speakPill.performClick()
        waitUntil { activity.subtitle.text.toString() == "欢迎来到直播间" }
        val audio = cachedAudio(activity).single()
        assertTrue(audio.name.endsWith(".wav"))
        assertEquals("RIFF", String(audio.readBytes().copyOf(4)))
    }

    @Test
    fun loopSpeaksScriptsInTurnOnlyAfterEachFinishes() {
        val activity = relayActivity()
        activity.engine.loopScripts = listOf("第一句循环播报台词", "第二句循环播报台词")
        activity.loopPill.performClick()
        assertEquals("停止播报", activity.loopPill.text.toString())
        assertEquals(LiveKeepAliveService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        waitUntil { activity.subtitle.text.toString() == "第一句循环播报台词" }
        waitUntil { activity.subtitle.text.toString() == "第二句循环播报台词" }
        activity.loopPill.performClick()
        assertFalse(activity.isLoopRunning)
    }

    @Test
    fun distinctTextsGetDistinctCacheFiles() {
        val activity = relayActivity()
        activity.speakOnStage("第一段话术内容", "test") {}
        waitUntil { activity.subtitle.text.toString() == "第一段话术内容" }
        activity.speakOnStage("第二段话术内容", "test") {}
        waitUntil { activity.subtitle.text.toString() == "第二段话术内容" }
        assertEquals(2, cachedAudio(activity).size)
    }

    @Test
    fun mutedSpeakKeepsItsCaptionUntilItFinishes() {
        val activity = launch().get()
        activity.speakerPill.performClick()
        assertEquals("静音看字", activity.speakerPill.text.toString())
        var done = false
        activity.speakOnStage("只看字幕的一句话", "test") { done = true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("只看字幕的一句话", activity.subtitle.text.toString())
        assertFalse(done)
        waitUntil { done }
        assertNotEquals("只看字幕的一句话", activity.subtitle.text.toString())
    }

    @Test
    fun audioGoesToTheLiveTalkingServerWhenOneIsSet() {
        ShadowMediaPlayer.resetStaticState()
        val activity = relayActivity()
        activity.engine.liveTalkingUrl = StubServer.url
        activity.engine.liveTalkingSessionId = 7
        activity.speakOnStage("推到数字人渲染服务器", "GPU") {}
        // no local player can play it here, so the caption only shows when the GPU server took the audio
        waitUntil { activity.subtitle.text.toString() == "推到数字人渲染服务器" }
    }

    @Test
    fun gentleLeadInIsAddedOnceInEachLanguage() {
        val engine = launch().get().speechEngine
        val zh = engine.formatPoliteGentleLeadIn("请扫码付款", "zh")
        assertEquals("您好老板，轻轻提醒您一下哈，请扫码付款", zh)
        assertEquals(zh, engine.formatPoliteGentleLeadIn(zh, "zh"))
        val ja = engine.formatPoliteGentleLeadIn("お支払いはこちら", "ja")
        assertTrue(ja.startsWith("恐れ入ります"))
        assertEquals(ja, engine.formatPoliteGentleLeadIn(ja, "ja"))
        val ko = engine.formatPoliteGentleLeadIn("여기서 결제하세요", "ko")
        assertTrue(ko.startsWith("실례합니다"))
        assertEquals(ko, engine.formatPoliteGentleLeadIn(ko, "ko"))
        assertTrue(engine.formatPoliteGentleLeadIn("Pay here", "fr").startsWith("Bonjour"))
    }
}
