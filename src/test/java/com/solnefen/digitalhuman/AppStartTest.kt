/*
 * Robolectric tests that start MainActivity through the launch() helper. The first checks the
 * default Chinese labels and hidden settings, saves two settings and a checkbox through the UI,
 * recreates the activity and expects the values back from storage in both the engine and the input
 * field. The second lays the window out at a fixed 540×1200 px and writes it as a PNG.
 */
package com.solnefen.digitalhuman

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun opensWithStageAndKeepsSavedSettingsAcrossRecreate() {
        val controller = launch()
        val activity = controller.get()
        assertEquals("待机", activity.statusLine.text.toString())
        assertEquals("点下方气泡免打字直接问（录老板声纹后支持语音指令）", activity.subtitle.text.toString())
        assertEquals("说话", activity.speakPill.text.toString())
        assertEquals(View.GONE, activity.settingsPanel.visibility)

        // The tune pill toggles the settings panel open.
        activity.tunePill.performClick()
        assertEquals(View.VISIBLE, activity.settingsPanel.visibility)
        activity.settingInputs.getValue("relaySiteUrl").setText("http://127.0.0.1:9/relay")
        activity.settingInputs.getValue("liveTalkingSessionId").setText("7")
        activity.cloneSwitch.isChecked = true
        activity.savePill.performClick()

        // recreate builds a new activity over the same preferences, so matching values prove they
        // were stored, not kept in memory.
        val again = controller.recreate().get()
        assertEquals("http://127.0.0.1:9/relay", again.engine.relaySiteUrl)
        // The text "7" was parsed to the integer 7 by the session id saver.
        assertEquals(7, again.engine.liveTalkingSessionId)
        assertTrue(again.engine.useVoiceClone)
        assertEquals("http://127.0.0.1:9/relay", again.settingInputs.getValue("relaySiteUrl").text.toString())
    }

    /** The start command: draws MainActivity's screen into target/screenshots/main_activity.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun drawsScreenToPng() {
        val decor = launch().get().window.decorView
        val w = 540
        val h = 1200
        // Exact measure specs fix the window size for the drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screenshots/main_activity.png")
        // The PNG's folder is created first, since it may not exist.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
