/*
 * Robolectric tests of speaking on stage: typed lines, the script loop, muted captions and the TTS
 * channels, which are relay, system TTS with relay fallback, a custom endpoint, voice cloning and
 * a LiveTalking server, most of them pointed at StubServer. A line counts as spoken once its text
 * reaches the subtitle view. Fetched audio is checked in the tts_audio_cache_v62 directory under
 * filesDir. The @Before media provider reports every file as playable, so local playback finishes
 * as the main looper advances.
 */
package com.solnefen.digitalhuman

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeakAndLoopTest {

    @Before
    fun playableMedia() {
        // MediaInfo(1500, 0): each media file lasts 1500 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
    }

    /**
     * Takes an optional controller, so a test that must destroy the activity later can pass in the
     * one it launched.
     */
    private fun relayActivity(controller: ActivityController<MainActivity> = launch()): MainActivity = controller.get().apply {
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
        // The relay's audio is stored as WAV, with a .wav name and a RIFF header.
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
    fun loopGoesOnAfterATypedLineOrStopInterruptsIt() {
        val controller = launch()
        val activity = relayActivity(controller)
        activity.engine.loopScripts = listOf("循环甲句台词内容", "循环乙句台词内容")
        activity.loopPill.performClick()
        waitUntil { activity.subtitle.text.toString() == "循环甲句台词内容" }
        activity.input.setText("插播一句手动台词")
        activity.speakPill.performClick()
        // After the typed line the loop resumes at its second script, not from the start.
        waitUntil { activity.subtitle.text.toString() == "循环乙句台词内容" }
        activity.stopPill.performClick()
        waitUntil { activity.subtitle.text.toString() == "循环甲句台词内容" }
        // Stop cut 乙 short, yet the loop went on: 甲, 乙 and 甲 again leave loopCursor at 3.
        assertEquals(3, activity.loopCursor)
        controller.destroy()
        // Destroying the activity must stop the keep-alive service.
        assertEquals(LiveKeepAliveService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
    }

    @Test
    fun distinctTextsGetDistinctCacheFiles() {
        val activity = relayActivity()
        activity.speakOnStage("第一段话术内容", "test") {}
        waitUntil { activity.subtitle.text.toString() == "第一段话术内容" }
        activity.speakOnStage("第二段话术内容", "test") {}
        waitUntil { activity.subtitle.text.toString() == "第二段话术内容" }
        // Each distinct text gets its own cached file, so two lines leave two files.
        assertEquals(2, cachedAudio(activity).size)
    }

    @Test
    fun aMutedLineKeepsItsCaptionForItsOwnTimeAfterAnEarlierOne() {
        val activity = launch().get()
        activity.speakerPill.performClick()
        assertEquals("静音看字", activity.speakerPill.text.toString())
        activity.speakOnStage("第一句静音字幕二十个字左右的一段长句子", "test") {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        var done = 0
        activity.speakOnStage("第二句静音字幕也有二十个字左右的一段长句", "test") { done++ }
        // Three seconds into the second line, and 4.5 s after the first began, the second caption
        // is still shown and its callback has not run, so nothing left over from the first line
        // has cut it short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals("第二句静音字幕也有二十个字左右的一段长句", activity.subtitle.text.toString())
        assertEquals(0, done)
        // Once the callback has run, the second caption is no longer shown.
        waitUntil { done == 1 }
        assertNotEquals("第二句静音字幕也有二十个字左右的一段长句", activity.subtitle.text.toString())
    }

    @Test
    fun audioGoesToTheLiveTalkingServerWhenOneIsSet() {
        // This also clears the media info provider set in @Before.
        ShadowMediaPlayer.resetStaticState()
        val activity = relayActivity()
        activity.engine.liveTalkingUrl = StubServer.url
        activity.engine.liveTalkingSessionId = 7
        activity.speakOnStage("推到数字人渲染服务器", "GPU") {}
        // no local player can play it here, so the caption only shows when the GPU server took the audio
        waitUntil { activity.subtitle.text.toString() == "推到数字人渲染服务器" }
    }

    @Test
    fun systemTtsThatCannotStartFallsBackToTheRelay() {
        val activity = relayActivity()
        activity.engine.ttsChannel = "system_tts"
        activity.speakOnStage("系统语音不可用时改用云端", "test") {}
        shadowOf(Looper.getMainLooper()).idle()
        // Idling creates the TextToSpeech instance, and reporting ERROR to its init listener makes
        // system TTS fail to start.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR)
        waitUntil { activity.subtitle.text.toString() == "系统语音不可用时改用云端" }
        assertTrue(activity.statusLine.text.startsWith("本机系统 TTS 不可用"))
    }

    @Test
    fun mimoStyleCustomTtsIsFetchedAsWav() {
        val activity = launch().get()
        activity.engine.ttsChannel = "custom_tts"
        activity.engine.customTtsUrl = StubServer.url + "/v1"
        activity.engine.customTtsKey = "custom-key"
        activity.engine.customTtsModel = "mimo-v2-tts"
        activity.speakOnStage("小米风格的语音合成", "test") {}
        waitUntil { activity.subtitle.text.toString() == "小米风格的语音合成" }
        assertTrue(cachedAudio(activity).single().name.endsWith(".wav"))
    }

    @Test
    fun cloningSendsTheNewestClipAsItsReference() {
        val activity = relayActivity()
        val clip = File(activity.filesDir, "clip.mp3").apply { writeBytes(ByteArray(2048) { 7 }) }
        // The first path does not exist and the second is listed last, so the newest clip is the
        // existing file at the end.
        activity.engine.uploadedAudioClips = listOf("/missing/old.wav", clip.absolutePath)
        activity.engine.useVoiceClone = true
        activity.speakOnStage("用我的声音说这句话", "clone") {}
        waitUntil { activity.subtitle.text.toString() == "用我的声音说这句话" }
        // The stub server's output goes to target/stub-server.log. One of its lines must name the
        // clone model, carry the clip as a base64 audio/mpeg data URI and end with the spoken
        // text.
        assertTrue(File("target/stub-server.log").readLines().any {
            it.contains("tts mimo-v2.5-tts-voiceclone") && it.contains("data:audio/mpeg;base64") && it.endsWith("用我的声音说这句话")
        })
    }

    @Test
    fun aThinkingFillerEndsWithTheMouthAtRest() {
        val activity = launch().get()
        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        activity.speechEngine.playInstantThinkingFiller()
        waitUntil { activity.isCurrentlySpeaking }
        waitUntil { !activity.isCurrentlySpeaking }
        // Once speaking ends, the mouth must rest at scaleY 0.2.
        assertEquals(0.2f, activity.mouth.scaleY)
    }

    @Test
    fun gentleLeadInIsAddedOnceInEachLanguage() {
        val engine = launch().get().speechEngine
        val zh = engine.formatPoliteGentleLeadIn("请扫码付款", "zh")
        assertEquals("您好老板，轻轻提醒您一下哈，请扫码付款", zh)
        // Applying the lead-in to text that already has it leaves the text unchanged; each
        // language below checks the same.
        assertEquals(zh, engine.formatPoliteGentleLeadIn(zh, "zh"))
        val ja = engine.formatPoliteGentleLeadIn("お支払いはこちら", "ja")
        assertTrue(ja.startsWith("恐れ入ります"))
        assertEquals(ja, engine.formatPoliteGentleLeadIn(ja, "ja"))
        val ko = engine.formatPoliteGentleLeadIn("여기서 결제하세요", "ko")
        assertTrue(ko.startsWith("실례합니다"))
        assertEquals(ko, engine.formatPoliteGentleLeadIn(ko, "ko"))
        // A language without its own lead-in, here "fr", still gets one, starting with "Bonjour".
        assertTrue(engine.formatPoliteGentleLeadIn("Pay here", "fr").startsWith("Bonjour"))
    }
}
