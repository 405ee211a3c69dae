/*
 * Robolectric tests of MainActivity's material and device features: file import through a
 * simulated document picker, voice-clip recording from a synthetic microphone, enrolling and
 * checking the owner's voice, sentry mode on a shadow front camera, and the text splitting and
 * parsing in FileAndVoiceMaterialHelper. cacheFile writes files into the app cache dir.
 * TestFilesProvider, installed by setUp along with the microphone and camera permissions, serves
 * those files back as content URIs, and pick hands those URIs to the activity. feedMicrophone
 * supplies what AudioRecord reads, and tearDown clears that source so no test inherits another
 * test's input. Checks that follow asynchronous work go through waitUntil, which advances the main
 * looper while background threads run for real.
 */
package com.solnefen.digitalhuman

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import com.solnefen.digitalhuman.core.FileAndVoiceMaterialHelper
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class MaterialAndDeviceTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestFilesProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * Files go to cacheDir because TestFilesProvider.openFile reads from there, so write one
     * before pick names it.
     */
    private fun cacheFile(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    private fun pick(activity: MainActivity, name: String) {
        activity.filePill.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(TestFilesProvider.uri(name)))
    }

    @Test
    fun importingAScriptAndAnAudioClipFillsTheLoopAndTheClipPool() {
        val activity = launch().get()
        cacheFile("直播话术.txt", "欢迎来到我们的直播间。今天的团购套餐特别划算！".toByteArray())
        pick(activity, "直播话术.txt")
        // Worked example: the two sentences come back as one broadcast line, with the first "。"
        // turned into "，" and the closing "！" into "。".
        assertEquals(listOf("欢迎来到我们的直播间，今天的团购套餐特别划算。"), activity.engine.loopScripts)
        assertTrue(activity.notice.text.startsWith("已附加直播逐字稿"))

        cacheFile("voice.mp3", ByteArray(3000) { it.toByte() })
        pick(activity, "voice.mp3")
        val clip = File(activity.engine.uploadedAudioClips.single())
        assertEquals(3000L, clip.length())
        // 3000 bytes is about 2.93 KB, so the expected "2KB" shows the size in the notice is
        // truncated, not rounded.
        assertEquals("已载入主播原声录音：voice.mp3 (2KB)", activity.notice.text.toString())
    }

    @Test
    fun anUnreadableFileShowsAnErrorAndAddsNothing() {
        val activity = launch().get()
        pick(activity, "missing.txt")
        assertTrue(activity.notice.text.startsWith("无法读取文件"))
        assertTrue(activity.engine.loopScripts.isEmpty())
    }

    @Test
    fun recordingAToneYieldsAClipAndSilenceGivesTheHint() {
        val activity = launch().get()
        // 16000 samples are one second of tone at the 16 kHz rate feedMicrophone models, then
        // silence.
        feedMicrophone(toneSamples = 16000)
        activity.tapTalkPill.performClick()
        waitUntil { activity.engine.uploadedAudioClips.isNotEmpty() }
        val clip = File(activity.engine.uploadedAudioClips.single())
        assertEquals(File(activity.filesDir, "streamer_voice_clips"), clip.parentFile)
        assertEquals("RIFF", String(clip.readBytes().copyOf(4)))

        feedMicrophone(toneSamples = 0)
        activity.tapTalkPill.performClick()
        waitUntil { activity.notice.text.toString() == "未检测到清晰人声，请靠近手机再说一次" }
        assertEquals(1, activity.engine.uploadedAudioClips.size)

        // stopped, then started again before the next read: the first keeps what it heard, the second records anew
        feedMicrophone(toneSamples = 48000, readMillis = 10)
        // 48000 samples give three seconds of tone and every read sleeps 10 ms, so the real 300 ms
        // sleep below stops the first recording while it is still hearing tone.
        activity.tapTalkPill.performClick()
        Thread.sleep(300)
        activity.tapTalkPill.performClick()
        activity.tapTalkPill.performClick()
        waitUntil { activity.engine.uploadedAudioClips.size == 3 }
    }

    @Test
    fun enrolledVoiceIsRecognisedAsTheBoss() {
        val activity = launch().get()
        // Int.MAX_VALUE samples keep the tone going for the whole test, so enrolment and
        // verification hear the same voice.
        feedMicrophone(toneSamples = Int.MAX_VALUE)
        activity.enrollPill.performClick()
        waitUntil { activity.bossState.text.toString() == "店主声纹：已录入" }
        activity.verifyPill.performClick()
        waitUntil { activity.notice.text.toString() == "✓ 是老板本人的声音" }
        activity.clearPill.performClick()
        assertEquals("店主声纹：未录入", activity.bossState.text.toString())
    }

    @Test
    fun sentryModeOpensTheCameraAndPausesTheLoopUntilLeft() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("1", characteristics)
        val activity = launch().get()
        // left again before the camera has opened: the late open is closed, not run
        activity.sentryPill.performClick()
        val leftAtOnce = activity.sentry!!
        activity.sentryPill.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(leftAtOnce.running)

        // The speaker pill's first tap switches to the muted caption mode, as SpeakAndLoopTest
        // shows, so loop lines show as captions without TTS settings.
        activity.speakerPill.performClick()
        activity.engine.loopScripts = listOf("循环里的一句话术")

        activity.sentryPill.performClick()
        assertEquals("● 安静看店", activity.statusLine.text.toString())
        waitUntil { activity.sentry?.running == true }
        activity.loopPill.performClick()
        // Ten seconds of looper time with loopCursor still 0 shows that the loop started during
        // sentry did not advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(0, activity.loopCursor)

        activity.sentryPill.performClick()
        waitUntil { activity.subtitle.text.toString() == "循环里的一句话术" }
    }

    @Test
    fun broadcastLinesDropShortFragmentsMergeUpTo62AndStopAt24() {
        val split = FileAndVoiceMaterialHelper::splitIntoBroadcastLines
        assertEquals(listOf("这一句足够长了，第二句也足够长。"), split("好的。这一句足够长了！嗯。第二句也足够长"))
        val thirty = "一".repeat(30)
        // Each 30-character line plus its punctuation is 31 characters, so two merge to 62; adding
        // a third would reach 93, so it starts a new line.
        assertEquals(listOf("$thirty，$thirty。", "$thirty。"), split("$thirty\n$thirty\n$thirty"))
        // one long line, then short + long pairs: each pair makes the else branch add two lines at once
        val long = "长".repeat(70)
        val lines = split(long + "\n" + (1..30).joinToString("\n") { "短句子第${it}条\n$long" })
        // Worked count: the first 70-character line plus eleven pairs gives 1 + 2 × 11 = 23 lines;
        // the twelfth short line makes 24, and the long line after it is not kept.
        assertEquals(24, lines.size)
        assertEquals("短句子第12条。", lines.last())
    }

    @Test
    fun docxAndSubtitleFilesAreReadAsText() {
        val docx = java.io.ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("word/document.xml"))
                zip.write("<w:document><w:p><w:r><w:t>第一段产品介绍文字</w:t></w:r></w:p><w:p><w:t>第二段 &amp; 售后说明</w:t></w:p></w:document>".toByteArray())
            }
        }.toByteArray()
        cacheFile("介绍.docx", docx)
        val doc = FileAndVoiceMaterialHelper.parseUri(app, TestFilesProvider.uri("介绍.docx"))
        assertEquals("document", doc.kind)
        // The two w:p paragraphs join with "，" into one line, and &amp; is decoded to &.
        assertEquals(listOf("第一段产品介绍文字，第二段 & 售后说明。"), doc.parsedScriptLines)

        cacheFile("live.srt", "1\n00:00:01,000 --> 00:00:03,000\n大家好欢迎来到直播间\n\n2\n00:00:04,000 --> 00:00:06,000\n今天福利多多别走开\n".toByteArray())
        val srt = FileAndVoiceMaterialHelper.parseUri(app, TestFilesProvider.uri("live.srt"))
        assertEquals("script", srt.kind)
        assertEquals("大家好欢迎来到直播间\n今天福利多多别走开", srt.extractedText)
    }
}
