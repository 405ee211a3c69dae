/*
 * Robolectric tests for language switching: pack-based pills change at once, while fixed Chinese
 * text and hints are translated through StubServer, whose answers carry a bracketed language tag
 * before the source text, as the assertions show. They also cover a typed switch phrase, the relay
 * LLM route with its file cache, and the mapping from app language codes to speech locales.
 */
package com.solnefen.digitalhuman

import android.widget.TextView
import com.solnefen.digitalhuman.ui.ApiUiTranslator
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    /**
     * Opens the language panel, then clicks the option at that index; the tests use 0 for Chinese,
     * 1 for English and 3 for French.
     */
    private fun pick(activity: MainActivity, index: Int) {
        activity.langPill.performClick()
        (activity.langPanel.getChildAt(index) as TextView).performClick()
    }

    @Test
    fun pickingEnglishRelabelsAndTranslatesThenChineseRestores() {
        val activity = launch().get()
        activity.engine.cloudServerUrl = StubServer.url
        pick(activity, 1)
        activity.verifyPill.text = "再验证一次声纹" // relabelled while the batch is out
        // Pack-based pills are already English before any translation returns.
        assertEquals("Dictate", activity.speakPill.text.toString())
        assertEquals("EN", activity.langPill.text.toString())
        waitUntil { activity.enrollPill.text.toString() == "[en] 录入声纹" }
        // A view whose text changed after the batch went out keeps its new text.
        assertEquals("再验证一次声纹", activity.verifyPill.text.toString())
        assertEquals("[en] 粘贴直播间分享链接或房间号", activity.linkInput.hint.toString())

        // Back in Chinese, translated text and hints return to their originals.
        pick(activity, 0)
        assertEquals("说话", activity.speakPill.text.toString())
        assertEquals("录入声纹", activity.enrollPill.text.toString())
        assertEquals("粘贴直播间分享链接或房间号", activity.linkInput.hint.toString())
    }

    @Test
    fun typedSwitchPhraseSwitchesInsteadOfSpeaking() {
        val activity = launch().get()
        activity.input.setText("switch to english")
        activity.speakPill.performClick()
        assertEquals("en", activity.engine.appLang)
        assertEquals("Dictate", activity.speakPill.text.toString())
        // The phrase switches language instead of being spoken, and the input is cleared.
        assertFalse(activity.isCurrentlySpeaking)
        assertEquals("", activity.input.text.toString())
    }

    @Test
    fun theLlmEndpointTranslatesWhenTheCloudServerIsDownAndTheResultIsCached() {
        // cloudServerUrl is left unset here, so the translation has to come from the relay
        // endpoint.
        val activity = launch().get()
        activity.engine.relaySiteUrl = StubServer.url
        activity.engine.officialRelaySubKey = "sub-key"
        pick(activity, 3)
        waitUntil { activity.enrollPill.text.toString() == "[fr] 录入声纹" }
        assertTrue(File(activity.filesDir, "yy_api_i18n_v73.json").readText().contains("[fr] 录入声纹"))

        // With the relay cleared, the second launch can only get the French text from the cached
        // file.
        activity.engine.relaySiteUrl = ""
        val again = launch().get()
        assertEquals("Parler", again.speakPill.text.toString())
        assertEquals("[fr] 录入声纹", again.enrollPill.text.toString())
    }

    @Test
    fun everyAppLanguageHasItsOwnSpeechLocale() {
        val locales = listOf("zh", "en", "ja", "fr", "es", "ko").map { ApiUiTranslator.toJavaLocale(it) }
        // Six codes give six distinct locales.
        assertEquals(6, locales.toSet().size)
        assertEquals(Locale("es", "ES"), ApiUiTranslator.toJavaLocale("es"))
        assertTrue(ApiUiTranslator.isChineseDefault("zh"))
    }
}
