/*
 * Turns a pasted live-room share text into a running comment feed and forwards accepted comments
 * through onDanmakuQuestion. connectFromShareInput resolves the text on the io thread, first
 * through the cloud server and then by local pattern matching, and applies only the newest result
 * on the main thread. A numeric bilibili room is then polled through its history API. Any other
 * http URL is loaded into a hidden WebView, where a script is injected again and again to scrape
 * visible comment rows through a JavaScript bridge. Both paths feed handleCandidateComment, which
 * filters, deduplicates against a shared bounded set and rate-limits before posting.
 */
package com.solnefen.digitalhuman.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * onDanmakuQuestion is always posted to the main looper, while onStatusUpdate runs on the caller's
 * thread for the first status of a connect and on the main looper after that.
 */
class BuiltInLiveDanmakuCollector(
    private val context: Context,
    private val onDanmakuQuestion: (platform: String, user: String, comment: String) -> Unit,
    private val onStatusUpdate: (running: Boolean, message: String) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs resolve requests and bilibili polls one after another, so a slow
     * request delays every task queued behind it.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Read from the io thread and the bridge thread; every timer tick and every dispatch checks it
     * before doing work.
     */
    @Volatile var isRunning = false; private set
    @Volatile var currentPlatformLabel = ""; private set
    @Volatile var currentLiveUrl = ""; private set

    /**
     * Read by onPageFinished so pages loaded while polling bilibili natively get no script
     * injection.
     */
    private var activePlatform = ""
    private var activeRoomId = ""
    private var biliTimer: Runnable? = null
    /** Numbers each connect; only the latest one's resolve result is applied. */
    private var connectSeq = 0
    private var lastDispatchedAtMs = 0L
    /**
     * Access-ordered map: adding an existing key refreshes it, and once size passes 240 the least
     * recently touched key is evicted, so an old comment can be dispatched again later.
     */
    private val seenSet = Collections.newSetFromMap(object : LinkedHashMap<String, Boolean>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 240
    })

    /**
     * Created on first access, which must happen on the main thread; stop touches it inside a
     * posted block.
     */
    val companionWebView: WebView by lazy { createMutedSnifferWebView() }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createMutedSnifferWebView(): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Page media may start without a tap; the injected script mutes it.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Presents a desktop Chrome user agent to pages instead of the WebView default.
        settings.userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        // Bridge methods run on a WebView background thread, so handleCandidateComment is entered
        // off the main thread here.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun onComment(rawUser: String?, rawText: String?) = handleCandidateComment(rawUser ?: "", rawText ?: "")
        }, SNIFFER_BRIDGE)
        webChromeClient = WebChromeClient()
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                if (isRunning && activePlatform != "bilibili") injectUniversalSnifferJs()
            }
        }
    }

    /** Core API: parse share text and boot the embedded realtime capture */
    fun connectFromShareInput(rawInput: String, engine: LocalAutonomousEngine) {
        val text = rawInput.trim()
        // The immediate onStatusUpdate runs before the message that stop() posts, so the
        // disconnect status arrives last.
        if (text.isEmpty()) { stop(); onStatusUpdate(false, ""); return }
        // Silent, so the only status shown is the connecting one; stop clears isRunning, which the
        // next line sets again.
        stop(silent = true)
        isRunning = true
        onStatusUpdate(true, "\u6b63\u5728\u514d\u63d2\u4ef6\u81ea\u52a8\u89e3\u6790\u76f4\u64ad\u95f4\u53e3\u4ee4...")
        val seq = ++connectSeq

        io.execute {
            // Null covers network failure and a blank body; a non-2xx response with a JSON body is
            // used as-is.
            val resolved = requestServerResolve(text, engine.cloudServerUrl) ?: localFallbackResolve(text)
            mainHandler.post {
                // Drops a result if stop ran meanwhile or a newer connect bumped connectSeq.
                if (!isRunning || seq != connectSeq) return@post
                if (!resolved.optBoolean("ok", false)) {
                    isRunning = false; onStatusUpdate(false, resolved.optString("message", "")); return@post
                }
                activePlatform = resolved.optString("platform", "generic_live")
                currentPlatformLabel = resolved.optString("platform_label", "")
                activeRoomId = resolved.optString("room_id", "")
                currentLiveUrl = resolved.optString("live_url", "")
                engine.savedLiveShareLink = text

                // all{} is true for an empty string, hence the separate isNotEmpty check.
                if (activePlatform == "bilibili" && activeRoomId.all { it.isDigit() } && activeRoomId.isNotEmpty()) {
                    engine.biliRoomId = activeRoomId
                    startNativeBilibiliPolling(activeRoomId)
                    onStatusUpdate(true, "\u2713 \u5df2\u514d\u63d2\u4ef6\u76f4\u8fde $currentPlatformLabel ($activeRoomId) \u00b7 \u5b9e\u65f6\u6293\u5f39\u5e55\u4e2d")
                    return@post
                }

                // A bilibili result without a numeric room id also ends up here if it has an http
                // URL.
                if (currentLiveUrl.startsWith("http")) {
                    companionWebView.loadUrl(currentLiveUrl)
                    startWebViewSnifferHeartbeat()
                    onStatusUpdate(true, "\u2713 \u5df2\u5185\u7f6e\u63a5\u5165 $currentPlatformLabel \u00b7 \u81ea\u52a8\u9759\u97f3\u55c5\u63a2\u516c\u5c4f\u63d0\u95ee\u4e2d")
                    return@post
                }
                isRunning = false
                onStatusUpdate(false, "\u672a\u80fd\u63d0\u53d6\u5230\u6709\u6548\u76f4\u64ad\u95f4\u5730\u5740")
            }
        }
    }

    fun stop(silent: Boolean = false) {
        isRunning = false
        // Pending ticks are removed; a poll already queued on io still finishes, but its next tick
        // is never posted.
        biliTimer?.let { mainHandler.removeCallbacks(it) }; biliTimer = null
        injectHeartbeatTimer?.let { mainHandler.removeCallbacks(it) }; injectHeartbeatTimer = null
        // Posted so the WebView is touched on the main thread; loading a blank page stops scraping
        // of the old page.
        mainHandler.post { 
            try { companionWebView.loadUrl("about:blank") } catch (e: Exception) {}
            if (!silent) onStatusUpdate(false, "\u5df2\u65ad\u5f00\u76f4\u64ad\u95f4\u5f39\u5e55\u81ea\u52a8\u91c7\u96c6")
        }
    }

    private var injectHeartbeatTimer: Runnable? = null
    /**
     * First injection after 2200 ms, then every 2600 ms until isRunning turns false.
     */
    private fun startWebViewSnifferHeartbeat() {
        injectHeartbeatTimer?.let { mainHandler.removeCallbacks(it) }
        injectHeartbeatTimer = object : Runnable {
            override fun run() {
                if (!isRunning) return
                injectUniversalSnifferJs()
                mainHandler.postDelayed(this, 2600L)
            }
        }.also { mainHandler.postDelayed(it, 2200L) }
    }

    private fun injectUniversalSnifferJs() {
        try { companionWebView.evaluateJavascript(SNIFFER_JS, null) } catch (e: Exception) {}
    }

    private companion object {
        /**
         * Name under which the bridge object is exposed on window; SNIFFER_JS interpolates it, so
         * both stay in step. The script skips hidden rows and rows that contain other comment
         * rows, and strips a leading user name and colon from the text.
         */
        const val SNIFFER_BRIDGE = "LiveDanmakuBridge"

        /** Mutes the page's media and hands each visible comment row (user, text) to the bridge. */
        const val SNIFFER_JS = """(function(){try{
document.querySelectorAll('video,audio').forEach(function(m){m.muted=true;m.volume=0;});
var rows=document.querySelectorAll('[class*="comment"],[class*="danmaku"],[class*="chat-item"],[class*="chatroom"] [class*="item"]');
rows.forEach(function(row){
 if(row.offsetParent===null||row.querySelector('[class*="comment"],[class*="danmaku"],[class*="chat-item"]'))return;
 var n=row.querySelector('[class*="name"],[class*="nick"],[class*="user"]');
 var user=n?n.innerText.replace(/[:：\s]+$/,'').trim():'';
 var text=(row.innerText||'').trim();
 if(user&&text.indexOf(user)===0)text=text.substring(user.length).replace(/^[:：\s]+/,'');
 if(text)window.$SNIFFER_BRIDGE.onComment(user,text);
});}catch(e){}})();"""
    }

    private fun startNativeBilibiliPolling(roomId: String) {
        biliTimer?.let { mainHandler.removeCallbacks(it) }
        // The first successful poll only seeds the seen set so history isn't replayed
        var warmBoot = true
        val r = object : Runnable {
            override fun run() {
                if (!isRunning) return
                // The tick reschedules itself right after queuing the request, so polls are queued
                // every 3600 ms whether or not the last one has returned.
                io.execute {
                    var conn: HttpURLConnection? = null
                    try {
                        conn = URL("https://api.live.bilibili.com/xlive/web-room/v1/dM/gethistory?roomid=$roomId").openConnection() as HttpURLConnection
                        conn.apply { requestMethod = "GET"; connectTimeout = 5000; readTimeout = 6000; setRequestProperty("User-Agent", "Mozilla/5.0") }
                        if (conn.responseCode in 200..299) {
                            val root = JSONObject(conn.inputStream.bufferedReader().readText())
                            val rooms = root.optJSONObject("data")?.optJSONArray("room")
                            if (rooms != null) {
                                for (i in 0 until rooms.length()) {
                                    val obj = rooms.optJSONObject(i) ?: continue
                                    // Including timeline means the same user repeating the same
                                    // text later counts as a new comment.
                                    val key = "${obj.optString("timeline")}|${obj.optString("nickname")}|${obj.optString("text")}"
                                    if (warmBoot) { seenSet.add(key); continue }
                                    // skipDedup because this key is already recorded; the
                                    // user|text key in handleCandidateComment would otherwise
                                    // block repeats.
                                    if (seenSet.add(key)) handleCandidateComment(obj.optString("nickname"), obj.optString("text"), skipDedup = true)
                                }
                                // Cleared only when a room array arrives, so failed polls keep the
                                // next success in seeding mode.
                                warmBoot = false
                            }
                        }
                    } catch (e: Exception) {} finally { conn?.disconnect() }
                }
                mainHandler.postDelayed(this, 3600L)
            }
        }
        biliTimer = r
        mainHandler.post(r)
    }

    private fun handleCandidateComment(rawUser: String, rawComment: String, skipDedup: Boolean = false) {
        val comment = rawComment.trim()
        // Comments shorter than two characters after trimming are dropped.
        if (comment.length < 2) return
        val drop = listOf("", "", "", "", "", "", "", "", "")
        // Each non-empty drop entry rejects any comment containing it, case-insensitively.
        if (drop.any { it.isNotEmpty() && comment.contains(it, ignoreCase = true) }) return
        val dedupKey = "$rawUser|$comment"
        if (!skipDedup && !seenSet.add(dedupKey)) return
        val now = System.currentTimeMillis()
        // A global 4500 ms gap: comments at 0, 3000 and 5000 ms dispatch the first and third; the
        // second stays in seenSet, so a repeat of it is also blocked.
        if (now - lastDispatchedAtMs < 4500L) return
        lastDispatchedAtMs = now
        // User names are trimmed and cut to 16 characters.
        val user = rawUser.trim().take(16).ifBlank { "" }
        // isRunning is checked again on the main thread, so comments queued just before stop are
        // discarded.
        mainHandler.post { if (isRunning) onDanmakuQuestion(currentPlatformLabel.ifBlank { "" }, user, comment) }
    }

    private fun requestServerResolve(shareText: String, serverBase: String): JSONObject? {
        return try {
            // Sends the share text as a JSON object under share_text.
            val conn = URL(serverBase.trimEnd(*charArrayOf()) + "/api/danmaku/resolve-link").openConnection() as HttpURLConnection
            conn.apply { requestMethod = "POST"; connectTimeout = 5000; readTimeout = 8000; doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(JSONObject().put("share_text", shareText).toString()) }
            // errorStream is read for non-2xx codes, so a server error body with ok false and a
            // message is shown to the user.
            val body = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.readText()
            conn.disconnect()
            if (body.isNullOrBlank()) null else JSONObject(body)
        } catch (e: Exception) { null }
    }

    private fun localFallbackResolve(raw: String): JSONObject {
        // Input that is all digits is a room number: 123456789 (nine or more digits) maps to
        // douyin, 12345 to bilibili. The input is never empty here because the caller returns
        // early on blank text.
        if (raw.all { it.isDigit() }) {
            return if (raw.length >= 9) JSONObject().put("ok", true).put("platform", "douyin").put("platform_label", "").put("room_id", raw).put("live_url", "https://live.douyin.com/$raw")
            else JSONObject().put("ok", true).put("platform", "bilibili").put("platform_label", "").put("room_id", raw).put("live_url", "https://live.bilibili.com/$raw")
        }
        // Takes the first http(s) run, stopping at whitespace, CJK ideographs, quotes, angle
        // brackets or closing brackets; with no match the result has ok false.
        val url = Regex("https?://[^\\s\\u4e00-\\u9fff\"'<>\uff09)\u3011]+").find(raw)?.value?.trimEnd(*charArrayOf()) ?: return JSONObject().put("ok", false).put("message", "")
        // Branches are checked in order on the lowercased URL and the first match wins.
        val (platform, label) = when { url.lowercase(Locale.ROOT).contains("douyin") -> "douyin" to ""
            url.lowercase(Locale.ROOT).contains("bilibili") || url.lowercase(Locale.ROOT).containsPart("") -> "bilibili" to ""
            url.lowercase(Locale.ROOT).contains("kuaishou") -> "kuaishou" to ""
            url.lowercase(Locale.ROOT).containsPart("") || url.lowercase(Locale.ROOT).containsPart("") -> "" to ""
            url.lowercase(Locale.ROOT).contains("tiktok") -> "tiktok" to ""
            url.lowercase(Locale.ROOT).contains("youtube") || url.lowercase(Locale.ROOT).containsPart("") -> "youtube" to "YouTube Live"
            else -> "generic_live" to "" }
        // room_id is always empty here, so a link resolved locally always takes the WebView path,
        // even for bilibili.
        return JSONObject().put("ok", true).put("platform", platform).put("platform_label", label).put("room_id", "").put("live_url", url)
    }
}

/** A blank part matches nothing. */
private fun String.containsPart(part: String) = part.isNotEmpty() && contains(part)
