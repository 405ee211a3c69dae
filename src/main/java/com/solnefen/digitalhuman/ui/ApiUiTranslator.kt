/*
 * Collects the text and hints of a view tree and translates the Chinese source strings into a
 * target language. It tries a server batch endpoint first and falls back to an OpenAI-style
 * chat-completions call, then writes the results back into the views. Translations are cached per
 * language in a concurrent map that is loaded from a JSON file at construction and rewritten after
 * each translation round. View tags record each view's original text and the last translation
 * applied, so later passes can tell app-set text from translated text and can restore Chinese. The
 * companion normalizes language names and maps them to badges, display names, Locales, LLM
 * directives and switch commands.
 */
package com.solnefen.digitalhuman.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.solnefen.digitalhuman.core.LocalAutonomousEngine
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * 全局 UI 翻译桥：遍历视图树收集文本与提示，经服务端批量翻译接口或 OpenAI 兼容 LLM 翻译，
 * 结果缓存到 files/yy_api_i18n_v73.json 并回填到界面。
 */
class ApiUiTranslator(private val context: Context) {

    /** 是否有翻译任务正在进行。 */
    @Volatile var isTranslating: Boolean = false
        private set

    /**
     * Every UI callback is posted through this handler, so view changes happen on the main looper
     * even though translation runs on pool threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Six worker threads; a request with more than six 22-string chunks queues the extra chunks
     * behind the running ones.
     */
    private val ioPool: ExecutorService = Executors.newFixedThreadPool(6)

    /**
     * 磁盘缓存：app_lang -> (中文原文 -> 目标语译文)。
     */
    private val cacheFile = File(context.filesDir, "yy_api_i18n_v73.json")
    /**
     * Outer key is the normalized language code and inner key is the trimmed Chinese source.
     * Concurrent maps are needed because pool threads insert translations while the main thread
     * reads them.
     */
    private val memCache: ConcurrentHashMap<String, ConcurrentHashMap<String, String>> = ConcurrentHashMap()

    /**
     * The cache is read synchronously, so constructing the translator performs file I/O on the
     * calling thread.
     */
    init {
        loadDiskCache()
    }

    /**
     * Any read or parse error is swallowed by runCatching, which can leave the cache partly
     * filled. Non-object buckets are skipped and empty translations are dropped, so they count as
     * misses later.
     */
    private fun loadDiskCache() {
        runCatching {
            if (!cacheFile.exists()) return
            val root = JSONObject(cacheFile.readText(Charsets.UTF_8))
            root.keys().forEach { lang ->
                val bucket = root.optJSONObject(lang) ?: return@forEach
                val m = ConcurrentHashMap<String, String>()
                bucket.keys().forEach { zh ->
                    val v = bucket.optString(zh, "")
                    if (v.isNotEmpty()) m[zh] = v
                }
                memCache[lang] = m
            }
        }
    }

    /**
     * Synchronized so that rounds finishing on different pool threads never write the file at
     * once. Each call rebuilds the whole JSON from memCache and overwrites the file, and write
     * errors are ignored.
     */
    @Synchronized
    private fun saveDiskCache() {
        runCatching {
            val root = JSONObject()
            memCache.forEach { (lang, m) ->
                val obj = JSONObject()
                m.forEach { (zh, v) -> obj.put(zh, v) }
                root.put(lang, obj)
            }
            cacheFile.writeText(root.toString(), Charsets.UTF_8)
        }
    }

    // ------------------------------------------------------------------
    // 翻译过滤 · 避免被错译
    // ------------------------------------------------------------------
    /**
     * 判定字符串是否应跳过翻译：空白、URL 等前缀开头，或不含汉字与英文字母的文本。
     */
    private fun shouldSkip(s: String): Boolean {
        // Trimming first means padded strings are judged on their content.
        val t = s.trim()
        if (t.isEmpty()) return true
        // URLs are returned untranslated.
        if (t.startsWith("http://") || t.startsWith("https://")) return true
        if (listOf("", "").any { it.isNotEmpty() && t.startsWith(it) }) return true
        // Only CJK unified ideographs U+4E00–U+9FFF and ASCII letters count. For example, "12:30"
        // or "→ 5%" is skipped, while "OK" is kept.
        val hasWordChar = t.any { it in '\u4e00'..'\u9fff' || it in 'A'..'Z' || it in 'a'..'z' }
        return !hasWordChar
    }

    /**
     * 同步获取带缓存的译文；缓存未命中时异步触发 LLM 翻译 + 刷新回调。
     */
    fun trCached(
        zhText: String,
        lang: String,
        engine: LocalAutonomousEngine? = null,
        onFetched: (() -> Unit)? = null
    ): String {
        // After normalization, the Chinese default returns the input unchanged with no lookup.
        val target = normalizeLang(lang)
        if (target == "zh" || shouldSkip(zhText)) return zhText
        // The key is trimmed to match how translateStringsAsync stores entries, which are keyed by
        // trimmed source text.
        val key = zhText.trim()
        val cached = memCache[target]?.get(key)
        // A blank cached value is treated as a miss.
        if (!cached.isNullOrBlank()) return cached
        if (engine != null) {
            // Sends a one-string chunk. The callback runs on the main thread once that chunk
            // finishes, even if nothing was translated.
            translateStringsAsync(listOf(key), target, engine, onDoneMain = { onFetched?.invoke() })
        }
        // Returns the untrimmed original while the translation is pending or when no engine was
        // given.
        return zhText
    }

    /**
     * 全屏视图树递归翻译。
     * onProgressState 在翻译开始/结束时回调（是否翻译中, 语言徽章）。
     */
    fun applyFullViewTreeTranslation(
        rootView: View,
        targetLang: String,
        engine: LocalAutonomousEngine,
        extraStrings: List<String> = emptyList(),
        onProgressState: ((translating: Boolean, lang: String) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // Views are collected once up front so their tags can be updated before the language
        // branch.
        val target = normalizeLang(targetLang)
        val views = mutableListOf<TextView>()
        val candidates = linkedSetOf<String>()
        collectViewsRecursive(rootView, views)

        // The Chinese default needs no network: views are restored from their tags and the badge
        // is reported as empty.
        if (target == "zh") {
            restoreViewsToChinese(views)
            onProgressState?.invoke(false, "")
            onComplete?.invoke()
            return
        }

        // 采集原始文本：去重 + 过滤，可见控件的词条排在隐藏控件之前
        val visibleCandidates = linkedSetOf<String>()
        val deferredCandidates = linkedSetOf<String>()
        // Choosing the source text: if an original tag exists and the current text is empty,
        // equals the applied translation or equals the original, the original is reused. Otherwise
        // the current text becomes the new original. With original "设置" and applied "Settings", a
        // view showing "Settings" yields "设置". If the app later sets "保存", that becomes the new
        // original.
        views.forEach { v ->
            val targetSet = if (v.isShown) visibleCandidates else deferredCandidates
            // EditText content is left alone, but its hint is still collected below.
            if (v !is EditText) {
                val raw = v.text?.toString().orEmpty()
                val appliedText = v.getTag(TAG_APPLIED_TEXT) as? String
                val origText = v.getTag(TAG_ORIG_TEXT) as? String
                val sourceText: String =
                    if (origText != null && (raw.isEmpty() || raw == appliedText || raw == origText)) origText
                    else raw.also { v.setTag(TAG_ORIG_TEXT, it) }
                if (sourceText.isNotBlank() && !shouldSkip(sourceText)) targetSet.add(sourceText.trim())
            }
            val rawHint = v.hint?.toString().orEmpty()
            val appliedHint = v.getTag(TAG_APPLIED_HINT) as? String
            val origHint = v.getTag(TAG_ORIG_HINT) as? String
            val sourceHint: String =
                if (origHint != null && (rawHint.isEmpty() || rawHint == appliedHint || rawHint == origHint)) origHint
                else rawHint.also { v.setTag(TAG_ORIG_HINT, it) }
            if (sourceHint.isNotBlank() && !shouldSkip(sourceHint)) targetSet.add(sourceHint.trim())
        }
        // Visible strings are added first so the earliest chunks cover what the user sees. The
        // linked sets deduplicate while keeping order, so a string found in both keeps its visible
        // position.
        candidates.addAll(visibleCandidates)
        candidates.addAll(deferredCandidates)
        // Extra strings are not tied to any view. They only populate the cache, for example for
        // later trCached lookups.
        extraStrings.forEach { s ->
            val k = s.trim()
            if (!shouldSkip(k)) candidates.add(k)
        }

        // The bucket is fetched again on each call so the callbacks always read the live map for
        // this language.
        fun currentBucket(): ConcurrentHashMap<String, String> =
            memCache.getOrPut(target) { ConcurrentHashMap() }

        val cache = currentBucket()
        // 先用已有缓存刷新界面，再翻译缺失的词条
        applyBucketToViews(views, cache)
        // The check is only against the cache, so strings already in flight from another call are
        // requested again.
        val missing = candidates.filter { !cache.containsKey(it) }
        if (missing.isEmpty()) {
            onProgressState?.invoke(false, shortBadgeFor(target))
            onComplete?.invoke()
            return
        }

        // The flag and the progress callback mark that async work has started; both are reset in
        // onDoneMain.
        isTranslating = true
        onProgressState?.invoke(true, shortBadgeFor(target))
        translateStringsAsync(
            missing, target, engine,
            onChunkReadyMain = {
                if (engine.appLang == target) {
                    // Views are collected again because the tree may have changed while the chunk
                    // was translating. The refresh is skipped if the engine's language moved away
                    // from this target.
                    val live = collectViewsRecursive(rootView, mutableListOf())
                    applyBucketToViews(live, currentBucket())
                }
            },
            onDoneMain = {
                isTranslating = false
                if (engine.appLang == target) {
                    // When the language has changed, the flag is still cleared but neither the
                    // progress callback nor onComplete is invoked.
                    val live = collectViewsRecursive(rootView, mutableListOf())
                    applyBucketToViews(live, currentBucket())
                    onProgressState?.invoke(false, shortBadgeFor(target))
                    onComplete?.invoke()
                }
            }
        )
    }

    /**
     * A subtree whose root carries the no-translate tag set to true is skipped entirely, including
     * its children.
     */
    private fun collectViewsRecursive(v: View, out: MutableList<TextView>): MutableList<TextView> {
        if (v.getTag(TAG_NO_I18N) == true) return out
        if (v is TextView) out.add(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) collectViewsRecursive(v.getChildAt(i), out)
        }
        return out
    }

    /**
     * Only views with an original tag are restored. Applied tags are cleared so the next
     * translation pass treats the Chinese text as the source.
     */
    private fun restoreViewsToChinese(views: List<TextView>) {
        views.forEach { v ->
            if (v !is EditText) {
                (v.getTag(TAG_ORIG_TEXT) as? String)?.let { if (v.text?.toString() != it) v.text = it }
                v.setTag(TAG_APPLIED_TEXT, null)
            }
            (v.getTag(TAG_ORIG_HINT) as? String)?.let { if (v.hint?.toString() != it) v.hint = it }
            v.setTag(TAG_APPLIED_HINT, null)
        }
    }

    /**
     * Shares the source-text rule with applyFullViewTreeTranslation, so it can run repeatedly
     * while chunks arrive without losing originals.
     */
    private fun applyBucketToViews(views: List<TextView>, bucket: Map<String, String>) {
        views.forEach { v ->
            if (v !is EditText) {
                // Text the app set since the last pass (neither the original nor the applied
                // translation) becomes the new original.
                val raw = v.text?.toString().orEmpty()
                val orig = v.getTag(TAG_ORIG_TEXT) as? String
                val t = if (orig != null && (raw.isEmpty() || raw == v.getTag(TAG_APPLIED_TEXT) || raw == orig)) orig
                    else raw.also { v.setTag(TAG_ORIG_TEXT, it) }
                // The lookup key is trimmed, matching how candidates were stored.
                val translated = bucket[t.trim()]
                if (!translated.isNullOrBlank()) {
                    v.setTag(TAG_APPLIED_TEXT, translated)
                    // Comparing before assigning avoids a needless setText and the relayout it
                    // causes.
                    if (v.text?.toString() != translated) v.text = translated
                }
            }
            // Hints use the stored original if there is one, otherwise the current hint. This path
            // never creates an original hint tag.
            val h = (v.getTag(TAG_ORIG_HINT) as? String) ?: v.hint?.toString().orEmpty()
            val th = bucket[h.trim()]
            if (!th.isNullOrBlank()) {
                v.setTag(TAG_APPLIED_HINT, th)
                if (v.hint?.toString() != th) v.hint = th
            }
        }
    }

    /**
     * Splits the work into chunks and runs them in parallel. Example: 50 strings become chunks of
     * 22, 22 and 6, with pending starting at 3.
     */
    private fun translateStringsAsync(
        missing: List<String>,
        normLang: String,
        engine: LocalAutonomousEngine,
        onChunkReadyMain: (() -> Unit)? = null,
        onDoneMain: () -> Unit
    ) {
        // Even with nothing to translate, onDoneMain is still posted so callers always get
        // completion.
        if (missing.isEmpty()) {
            mainHandler.post { onDoneMain() }
            return
        }
        // 每 22 条一批并发提交；某批有新译文即在主线程回调，全部完成后落盘并回调
        val chunks = missing.chunked(22)
        val pending = AtomicInteger(chunks.size)
        // Every chunk writes into the same language bucket, fetched once here.
        val bucket = memCache.getOrPut(normLang) { ConcurrentHashMap() }
        chunks.forEach { chunk ->
            ioPool.execute {
                try {
                    // The server is tried first. An empty map, from failure or from no usable
                    // translations, triggers the LLM fallback for the same chunk.
                    val cloud = callServerBatchTranslate(engine.cloudServerUrl, normLang, chunk)
                    val merged = if (cloud.isNotEmpty()) cloud else callDirectLlmTranslate(engine, normLang, chunk)
                    var any = false
                    merged.forEach { (zh, tr) ->
                        if (tr.isNotBlank()) { bucket[zh] = tr; any = true }
                    }
                    if (any && onChunkReadyMain != null) mainHandler.post { onChunkReadyMain() }
                } finally {
                    // Only the last chunk to finish saves the cache, which happens on the pool
                    // thread, and then posts onDoneMain.
                    if (pending.decrementAndGet() == 0) {
                        saveDiskCache()
                        mainHandler.post { onDoneMain() }
                    }
                }
            }
        }
    }

    /**
     * Sends {"target_lang", "texts"} and expects {"translations": {source: translation}}. Any
     * error, including a malformed URL or bad JSON, becomes an empty map.
     */
    private fun callServerBatchTranslate(
        serverBaseUrl: String,
        normLang: String,
        chunk: List<String>
    ): Map<String, String> {
        return runCatching<Map<String, String>> {
            val textsArr = JSONArray()
            chunk.forEach { textsArr.put(it) }
            val body = JSONObject()
                .put("target_lang", normLang)
                .put("texts", textsArr)
                .toString()
            val url = URL(serverBaseUrl.trimEnd(*charArrayOf()) + "/api/i18n/translate")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Timeouts are a 10 s connect and a 38 s read.
                connectTimeout = 10000
                readTimeout = 38000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val raw = try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                val status = conn.responseCode
                // A non-2xx status returns an empty map through the labeled return, and finally
                // still disconnects.
                if (status !in 200..299) return@runCatching emptyMap()
                conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } finally { conn.disconnect() }
            val root = JSONObject(raw)
            val tr = root.optJSONObject("translations") ?: return@runCatching emptyMap()
            val out = LinkedHashMap<String, String>()
            // Only keys from this chunk are kept, so extra keys in the reply are ignored and
            // values are trimmed.
            chunk.forEach { zh ->
                val v = tr.optString(zh, "").trim()
                if (v.isNotEmpty()) out[zh] = v
            }
            out
        }.getOrDefault(emptyMap())
    }

    /**
     * Calls a chat-completions endpoint with the chunk as a JSON object. Failures of any kind
     * return an empty map.
     */
    private fun callDirectLlmTranslate(
        engine: LocalAutonomousEngine,
        normLang: String,
        chunk: List<String>
    ): Map<String, String> {
        return runCatching<Map<String, String>> {
            val (endpoint, key, model) = engine.getTranslationLlmEndpoint()
            // Without an API key no request is made.
            if (key.isBlank()) return@runCatching emptyMap()
            val numberedTexts = JSONObject()
            // Sources are sent under index keys "0", "1" and so on, and the reply is mapped back
            // by the same index at the end.
            chunk.forEachIndexed { i, s -> numberedTexts.put(i.toString(), s) }
            val sysPrompt = (
                "Translate every value in the JSON object from Chinese into concise, natural " +
                displayNameFor(normLang) + " (" + normLang + ") for mobile app UI. " +
                "Preserve placeholders (%02d, %s), symbols (▾, ▴, →, ●, ✓), numbers, and technical acronyms (API, Key, TTS, ASR, GPU, RTX 4090). " +
                "Output ONLY a valid JSON object with the exact same numeric string keys."
            )
            val messages = JSONArray()
                .put(JSONObject().put("role", "system").put("content", sysPrompt))
                .put(JSONObject().put("role", "user").put("content", numberedTexts.toString()))
            // A low temperature keeps output stable, and max_tokens limits reply length for a
            // chunk of up to 22 strings.
            val body = JSONObject()
                .put("model", model)
                .put("temperature", 0.2)
                .put("max_tokens", 3600)
                .put("stream", false)
                .put("messages", messages)
                .toString()
            val url = URL(endpoint.trimEnd(*charArrayOf()) + "/chat/completions")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12000
                // Timeouts are a 12 s connect and a 40 s read.
                readTimeout = 40000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $key")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val txt = try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                if (code !in 200..299) return@runCatching emptyMap()
                conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } finally { conn.disconnect() }
            // A missing choice or message yields an empty string. JSONObject then throws, and
            // runCatching turns that into an empty map.
            val innerContent = JSONObject(txt)
                .optJSONArray("choices")?.optJSONObject(0)
                ?.optJSONObject("message")?.optString("content", "")?.trim().orEmpty()
            // LLM 可能在 JSON 前后加了说明文字：抠出第一个 { 到最后一个 }
            val jsonStart = innerContent.indexOf('{')
            val jsonEnd = innerContent.lastIndexOf('}')
            // Example: "Here: {"0":"Save"} done" becomes {"0":"Save"}. Without a well-ordered
            // brace pair, the whole text is parsed as is.
            val cleaned = if (jsonStart >= 0 && jsonEnd > jsonStart) innerContent.substring(jsonStart, jsonEnd + 1) else innerContent
            val parsed = JSONObject(cleaned)
            val out = LinkedHashMap<String, String>()
            // Index i maps back to chunk[i]. Missing or empty indices are simply left
            // untranslated.
            chunk.forEachIndexed { i, zh ->
                val v = parsed.optString(i.toString(), "").trim()
                if (v.isNotEmpty()) out[zh] = v
            }
            out
        }.getOrDefault(emptyMap())
    }

    // ------------------------------------------------------------------
    // 语言预设与映射
    // ------------------------------------------------------------------
    data class LangPreset(val code: String, val nativeName: String, val shortBadge: String)

    companion object {
        /** View tag id：禁止翻译标记、原文与已应用译文。 */
        private const val TAG_NO_I18N = 0x7F0B9900
        private const val TAG_ORIG_TEXT = 0x7F0B9901
        private const val TAG_ORIG_HINT = 0x7F0B9902
        private const val TAG_APPLIED_TEXT = 0x7F0B9903
        private const val TAG_APPLIED_HINT = 0x7F0B9904

        /**
         * Searched by code in shortBadgeFor and displayNameFor; the first match wins.
         */
        val PRESET_LANGS: List<LangPreset> = listOf(
            LangPreset("", "简体中文（默认）", ""),
            LangPreset("", "English", ""),
            LangPreset("", "", ""),
            LangPreset("", "Français", ""),
            LangPreset("", "Español", ""),
            LangPreset("", "", ""),
            LangPreset("", "Bahasa Melayu", ""),
            LangPreset("", "Bahasa Indonesia", ""),
            LangPreset("", "", ""),
            LangPreset("", "Tiếng Việt", ""),
            LangPreset("", "Deutsch", ""),
            LangPreset("", "", ""),
            LangPreset("", "", ""),
            LangPreset("", "", ""),
            LangPreset("", "", "")
        )

        /**
         * Keys are compared after lowercasing the input, so they must be written in lowercase to
         * match.
         */
        private val ALIAS_MAP: Map<String, String> = mapOf(
            "" to "",
            "" to "", "" to "", "" to "", "" to "",
            "" to "", "" to "",
            "chinese" to "", "" to "", "" to "",
            "" to "", "" to "",
            "" to "", "" to "", "" to "",
            "" to "", "cantonese" to "", "" to "",
            "english" to "", "" to "", "" to "",
            "" to "", "japanese" to "", "" to "",
            "" to "", "" to "", "" to "",
            "french" to "", "français" to "", "francais" to "",
            "" to "", "" to "", "" to "",
            "spanish" to "", "español" to "", "espanol" to "",
            "" to "", "" to "", "" to "",
            "korean" to "", "" to "", "" to "",
            "" to "", "" to "", "malay" to "",
            "bahasa melayu" to "", "" to "",
            "" to "", "" to "", "indonesian" to "",
            "bahasa indonesia" to "", "" to "",
            "" to "", "" to "",
            "thai" to "", "" to "",
            "" to "", "" to "", "" to "",
            "vietnamese" to "", "ti\u1ebfng vi\u1ec7t" to "",
            "" to "", "" to "", "" to "",
            "german" to "", "deutsch" to "", "" to "",
            "" to "", "" to "", "russian" to "",
            "" to "", "" to "",
            "" to "", "" to "", "arabic" to "",
            "" to "",
            "" to "", "" to "", "" to "",
            "portuguese" to "", "" to "",
            "" to "", "" to "", "italian" to "",
            "" to "", "" to "", "turkish" to "",
            "" to "", "" to "", "hindi" to "",
            "" to ""
        )

        /**
         * 规范化语言码：命中 ALIAS_MAP 返回标准码，未命中时返回去空白后的原始值。
         */
        fun normalizeLang(raw: String): String {
            // Blank input means the Chinese default. Unmapped input comes back trimmed with its
            // case kept, so "  Klingon " becomes "Klingon".
            val t = raw.trim(); if (t.isEmpty()) return "zh"
            val lower = t.lowercase()
            return ALIAS_MAP[lower] ?: t
        }

        /** 判断是否为中文默认，命中即不翻译、恢复中文原文。 */
        fun isChineseDefault(lang: String): Boolean = normalizeLang(lang) == "zh"

        /** 供 UI 徽章展示的短码；未知语言取语言码前 4 位大写。 */
        fun shortBadgeFor(lang: String): String {
            // An unmatched code falls back to its first four characters in upper case, so
            // "Klingon" gives "KLIN".
            val code = normalizeLang(lang); return PRESET_LANGS.find { it.code == code }?.shortBadge ?: code.take(4).uppercase()
        }

        fun displayNameFor(lang: String): String {
            val code = normalizeLang(lang)
            // An unmatched code is returned as its own display name.
            return PRESET_LANGS.find { it.code == code }?.nativeName?.replace("", "") ?: code
        }

        /**
         * Any code not listed, including the Chinese default, maps to Locale.CHINA.
         */
        fun toJavaLocale(lang: String): Locale = when (normalizeLang(lang)) {
            "en" -> Locale.US
            "ja" -> Locale.JAPAN
            "fr" -> Locale.FRANCE
            "es" -> Locale.forLanguageTag("es-ES")
            "ko" -> Locale.KOREA
            "ms", "id" -> Locale.forLanguageTag("")
            "th" -> Locale.forLanguageTag("")
            "vi" -> Locale.forLanguageTag("")
            "de" -> Locale.GERMANY
            "it" -> Locale.ITALY
            "pt" -> Locale.forLanguageTag("")
            "ru" -> Locale.forLanguageTag("")
            "ar" -> Locale.forLanguageTag("")
            "yue" -> Locale.forLanguageTag("")
            "zh-TW" -> Locale.TRADITIONAL_CHINESE
            else -> Locale.CHINA
        }

        /**
         * 构造给 LLM 的语言指令段落；中文默认时要求使用简体中文。
         */
        fun buildLlmLanguageDirective(lang: String): String {
            // The Chinese default gets a fixed directive. Other languages get a directive built
            // from the display name and code, which tells the model to answer in that language and
            // how to switch back.
            val code = normalizeLang(lang)
            if (code == "zh") {
                return "【当前软件全局语言：简体中文（默认）】请全程使用地道亲切的简体中文回复与生成台本。若用户明确要求把软件改成某种语言（如“改成法语”、“换成马来语”），请在 <LIVE_CONFIG_JSON> 的 app_control 中输出 \"ui_lang\":\"目标语言\"。"
            }
            val nativeName = displayNameFor(code)
            return "${nativeName} (${code})】用户已将全软件切换为 ${nativeName}！请将你的可见回复、<NEXT_ACTIONS> 建议气泡及新生成的标题/话术全部严格使用自然地道的 ${nativeName} 输出！若用户要求改回中文，请在 <LIVE_CONFIG_JSON> 的 app_control 中输出 \"ui_lang\":\"zh\"。"
        }

        /**
         * 标记控件及其子控件不参与 i18n。
         */
        fun markNoTranslate(view: View) { view.setTag(TAG_NO_I18N, true) }

        /** 检测用户输入是否为切换 UI 语言的命令；是则返回规范化语言码，否则返回 null。 */
        fun detectLanguageSwitchCommand(userInput: String): String? {
            // Blank input or input over 48 characters is never treated as a switch command.
            val text = userInput.trim()
            if (text.isEmpty() || text.length > 48) return null
            val lower = text.lowercase()
            if (listOf("",  "", "", "",
                "", "", "", "", "", "", "", ""
            ).any { lower.contains(it) }) return ""
            val rxZh = Regex("")
            rxZh.find(text)?.groupValues?.getOrNull(1)?.trim()
                ?.removeSuffix("")?.removeSuffix("")?.removeSuffix("")
                ?.removeSuffix("试试")?.trim()
                ?.let { if (it.endsWith("") || it.endsWith("") || it.endsWith("")) return normalizeLang(it)
                    else if (ALIAS_MAP.containsKey(it.lowercase())) return normalizeLang(it) }
            // Matches phrases such as "switch the app to French" and captures a word of 2–18
            // letters or hyphens, which is then normalized.
            val rxEn = Regex("(?:switch|change|translate|set)\\s+(?:the\\s+)?(?:app\\s+|ui\\s+|language\\s+|all\\s+)?(?:to|into)\\s+([a-zA-Z\\-]{2,18})", RegexOption.IGNORE_CASE)
            // Excluded words stop "switch to dark mode" or "set to fullscreen" from being read as
            // a language change.
            rxEn.find(text)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { word -> if (!listOf("live", "sentry", "fullscreen", "dark", "light", "mode").contains(word.lowercase())) return normalizeLang(word) }
            // Japanese switch phrases
            if (text.contains("日本語にして") || text.contains("日本語に切り替え")) return ""
            // French switch phrases
            if (lower.contains("en français") || lower.contains("passe en francais")) return ""
            // Spanish switch phrases
            if (lower.contains("en español") || lower.contains("cambiar a español")) return ""
            if (text.contains("")) return ""
            // No command was detected.
            return null
        }
    }
}
