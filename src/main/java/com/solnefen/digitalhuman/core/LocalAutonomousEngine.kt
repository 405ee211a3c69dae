/*
 * Exposes each setting as a property delegated to one SharedPreferences file, keyed by the
 * property's own name, so every read goes to storage and every assignment writes through at once.
 * text, number, flag and lines choose the stored type and its default, and pref builds the
 * delegate from a read function and an editor write. Renaming a property changes its key, so a
 * value saved under the old name is no longer found.
 */
package com.solnefen.digitalhuman.core

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONArray

/**
 * 应用设置：服务器与中转站地址、密钥、手机号、语音通道与音色、LiveTalking 推流目标、
 * 直播间链接、素材池等，全部保存在 SharedPreferences 中（键名即属性名）。
 */
class LocalAutonomousEngine(private val prefs: SharedPreferences) {

    var cloudServerUrl by text()
    var relaySiteUrl by text()
    var officialRelaySubKey by text()
    var registeredPhone by text()
    var appLang by text("zh")
    var cachedRemainingPoints by number(0)
    var savedLiveShareLink by text()
    var biliRoomId by text()
    var sentryMode by flag(false)
    var useUploadedVoiceFirst by flag(false)
    var uploadedAudioClips by lines()
    var loopScripts by lines()

    /** system_tts / relay_tts / custom_tts */
    var ttsChannel by text("system_tts")
    var voiceStyle by text("douyin")
    var customTtsUrl by text()
    var customTtsKey by text()
    var customTtsModel by text()
    var liveTalkingUrl by text()
    var liveTalkingSessionId by number(0)
    var useVoiceClone by flag(false)
    var translationModel by text("gpt-4o-mini")

    /** 中转站的 OpenAI 兼容接口根地址 */
    val relayApiBase: String get() = relaySiteUrl.trimEnd('/') + "/v1"

    /** (endpoint, key, model) for the OpenAI-style LLM that translates the UI */
    fun getTranslationLlmEndpoint(): Triple<String, String, String> =
        Triple(relayApiBase, officialRelaySubKey, translationModel)

    /**
     * Strings are trimmed when written, so " abc " is stored as "abc".
     */
    private fun text(default: String = "") = pref({ k -> prefs.getString(k, default) ?: default }) { k, v: String -> putString(k, v.trim()) }
    private fun number(default: Int) = pref({ k -> prefs.getInt(k, default) }) { k, v: Int -> putInt(k, v) }
    private fun flag(default: Boolean) = pref({ k -> prefs.getBoolean(k, default) }) { k, v: Boolean -> putBoolean(k, v) }
    /**
     * A missing key reads as an empty list; lists are stored as one JSON array string, so a single
     * append rewrites the whole array.
     */
    private fun lines() = pref({ k ->
        val arr = JSONArray(prefs.getString(k, "[]") ?: "[]")
        List(arr.length()) { arr.getString(it) }
    }) { k, v: List<String> -> putString(k, JSONArray(v).toString()) }

    private fun <T> pref(read: (String) -> T, write: SharedPreferences.Editor.(String, T) -> Unit) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = read(property.name)
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so the next read already sees the new value.
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
                prefs.edit().apply { write(property.name, value) }.apply()
        }
}
