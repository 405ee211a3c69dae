/*
 * Turns a line of text into spoken output for a digital human, choosing between the platform
 * TextToSpeech engine, cloud speech endpoints and a remote GPU streaming target, and drives the
 * avatar's subtitle and mouth animation while it plays. speak() is the main entry: it resets
 * current playback, stores the caller's onDone in finishCallback, then simulates speech, hands off
 * to the lazily created system engine, or queues synthesis on a single background thread.
 * Downloaded audio is cached under a SHA-1 name, then uploaded to the streaming target or played
 * through one shared MediaPlayer. The speak() and recording paths finish through notifyFinish(),
 * called from a player or engine callback or from finishTimer posted after a length-based
 * estimate. Player, fade and mouth-pulse work is posted to the main looper.
 */
package com.solnefen.digitalhuman.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import com.solnefen.digitalhuman.ui.ApiUiTranslator
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * onSpeakingChanged receives (true, label, subtitle) when output starts and (false, null, null)
 * when it stops or is cancelled; the subtitle can differ from the spoken text, for example when a
 * polite lead-in is added only to the audio.
 */
class FreeSpeechEngine(
    private val context: Context,
    private val onSpeakingChanged: (speaking: Boolean, avatarLabel: String?, subtitle: String?) -> Unit
) {
    /**
     * Main-looper handler; player setup, volume fades, mouth frames, finish timers and
     * finishCallback delivery are posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single worker thread for cache lookup and network synthesis, so queued synthesis requests
     * run one at a time in submission order; shutdown() stops it with shutdownNow.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Cache directory for synthesized clips, created when the engine is constructed; file names
     * are the SHA-1 hex of the request parameters, with .wav or .mp3 chosen from the response.
     */
    private val cacheDir: File = File(context.filesDir, "tts_audio_cache_v62").apply { mkdirs() }
    /**
     * Null when the service is unavailable; getDeviceMediaVolumeRatio then reports a neutral 0.5.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * One player reused for every clip, created by ensurePlayer(); stopNow() resets it rather than
     * releasing it, and shutdown() releases it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var systemTts: TextToSpeech? = null
    /**
     * Set from the TextToSpeech init callback once the requested language is usable; read on later
     * calls to decide whether to speak directly.
     */
    @Volatile private var systemTtsReady = false
    /**
     * Sticky: once any system engine failure is reported, speak() routes every later system_tts
     * request to the relay_tts cloud channel for this engine's lifetime.
     */
    @Volatile private var systemTtsFailed = false

    /**
     * When true, speak() shows subtitle and mouth animation for an estimated time instead of
     * producing sound, and the filler and welcome clips show text only.
     */
    @Volatile var isMuted: Boolean = false

    /** 温和模式下播放音量被衰减时回调 */
    var onGentleVolumeAttenuated: (() -> Unit)? = null

    /**
     * 口型帧回调，播报期间按文字节奏驱动数字人嘴型。
     * 参数：(嘴开合 amp ≈ 0..1, 口型码 0..5)。
     */
    var onMouthVisemeFrame: ((amp: Float, gesture: Int) -> Unit)? = null

    /** 本机系统 TTS 不可用或被拦截时回调原因，随后改用云端语音播报。 */
    var onSystemTtsFallback: ((reason: String) -> Unit)? = null

    /** 思考时播放的垫场音效 */
    private val fillerAssets = listOf(
        "pre_audio/filler_1.mp3",
        "pre_audio/filler_2.mp3",
        "pre_audio/filler_3.mp3"
    )

    /**
     * Caller's completion for the current utterance; cleared by stopNow() before a new one is
     * stored, and taken and cleared by notifyFinish() so it fires at most once.
     */
    private var finishCallback: (() -> Unit)? = null
    /** 按估算时长结束当前播报的计时器，停止播报时一并撤销 */
    private val finishTimer = Runnable { notifyFinish() }
    /**
     * Pending step of the gentle volume ramp; cancelled before each new clip so an old ramp cannot
     * change the new clip's volume.
     */
    private var fadeRunnable: Runnable? = null

    /** LiveTalking GPU 推流目标 (baseUrl, sessionId) */
    var liveTalkingTargetProvider: (() -> Pair<String, Int>)? = null

    /**
     * Returns STREAM_MUSIC volume as a fraction, e.g. level 7 of max 15 gives about 0.467; the max
     * is kept at least 1 so a zero max cannot divide by zero.
     */
    fun getDeviceMediaVolumeRatio(): Float {
        val am = audioManager ?: return 0.5f
        val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(0)
        return currentVolume.toFloat() / maxVolume.toFloat()
    }

    /**
     * Gain applied to clips and system speech: 1 for normal output; in gentle mode it steps down
     * as the device gets louder, and returns 0 on an essentially silent device so callers show
     * text instead of playing.
     */
    private fun resolveTargetGain(gentleUnexpected: Boolean): Float {
        if (!gentleUnexpected) return 1f
        val ratio = getDeviceMediaVolumeRatio()
        if (ratio <= 0.01f) return 0f
        // 系统音量越高，温和模式下衰减越多
        if (ratio > 0.72f) {
            onGentleVolumeAttenuated?.invoke()
            return 0.34f
        }
        if (ratio > 0.50f) {
            onGentleVolumeAttenuated?.invoke()
            return 0.44f
        }
        return 0.68f
    }

    /** 为温和提醒加礼貌开场白，已有开场白时不重复添加 */
    fun formatPoliteGentleLeadIn(rawText: String, langCode: String = ""): String {
        // Trims first, and blank input comes back empty. Each branch returns the phrase unchanged
        // if it already starts with one of that branch's non-empty prefixes, otherwise prepends a
        // fixed lead-in; any langCode not listed falls into the last branch.
        val phrase = rawText.trim()
        if (phrase.isEmpty()) return phrase
        
        return when (langCode) {
            "en" -> {
                if (phrase.startsWith("Hello") || phrase.startsWith("Excuse")) phrase
                else "Hello there, just a gentle note — $phrase"
            }
            "ja" -> {
                if (listOf("", "恐れ入ります").any { it.isNotEmpty() && phrase.startsWith(it) }) phrase
                else "恐れ入ります、優しくご案内いたします。$phrase"
            }
            "es" -> {
                if (phrase.startsWith("Hola") || phrase.startsWith("Disculpe")) phrase
                else "Hola, un aviso suave: $phrase"
            }
            "fr" -> {
                if (phrase.startsWith("Bonjour") || phrase.startsWith("Excusez")) phrase
                else "Bonjour, une petite note tout en douceur : $phrase"
            }
            "ko" -> {
                if (listOf("", "", "실례합니다").any { it.isNotEmpty() && phrase.startsWith(it) }) phrase
                else "실례합니다, 부드럽게 안내드립니다. $phrase"
            }
            else -> {
                if (listOf("", "", "轻轻", "您好老板").any { it.isNotEmpty() && phrase.startsWith(it) }) phrase
                else "您好老板，轻轻提醒您一下哈，$phrase"
            }
        }
    }

    /** 播放本地离线的思考垫场音效 */
    fun playInstantThinkingFiller() {
        // With mute on or volume near zero, a placeholder subtitle is reported instead of a sound
        // clip.
        if (isMuted || getDeviceMediaVolumeRatio() <= 0.01f) {
            // 垫场音效降级
            onSpeakingChanged(true, "", "嗯，我看看哈...")
            return
        }
        // Picks one of the three filler clips uniformly; fillers pass a null subtitle and normal
        // gain, so there is no fade and the mouth pulse uses its default text.
        val asset = fillerAssets[Random.nextInt(fillerAssets.size)]
        playAssetClip(asset, "", null, false)
    }

    /** 播放预录的欢迎语 */
    fun playPreRecordedWelcome(text: String) {
        // Silent fallback shows the welcome text and clears the speaking state after 3.2 s.
        if (isMuted || getDeviceMediaVolumeRatio() <= 0.01f) {
            onSpeakingChanged(true, "", text)
            mainHandler.postDelayed({ onSpeakingChanged(false, null, null) }, 3200)
            return
        }
        val asset = "pre_audio/welcome_default.mp3"
        // The welcome uses gentle gain, so it fades in and is attenuated on loud devices.
        playAssetClip(asset, "检测到来人 · 柔和迎宾", text, true)
    }

    /** 播放 assets 中的音频片段 */
    private fun playAssetClip(assetPath: String, avatarLabel: String, subtitle: String?, gentleVolume: Boolean) {
        // Runs on the main looper; this path reports start and end only through onSpeakingChanged
        // and never touches finishCallback or finishTimer.
        mainHandler.post {
            try {
                cancelFade()
                val targetVol = resolveTargetGain(gentleVolume)
                // Zero gain happens only in gentle mode at near-silent volume; clips without a
                // subtitle are then dropped silently, and subtitled ones show their text for 2.8
                // s.
                if (targetVol <= 0.01f) {
                    if (subtitle != null) {
                        onSpeakingChanged(true, "$avatarLabel（手机静音中）", subtitle)
                        mainHandler.postDelayed({ onSpeakingChanged(false, null, null) }, 2800)
                    }
                    return@post
                }
                // Start offset and length are passed because an asset descriptor can point into
                // the packaged APK; the descriptor is closed once the player has its data source.
                val afd = context.assets.openFd(assetPath)
                val player = ensurePlayer()
                player.reset()
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                // Prepared 回调内才起播放/口型脉冲——prepareAsync 是异步准备。
                player.setOnPreparedListener { mp ->
                    onSpeakingChanged(true, avatarLabel, subtitle)
                    startMouthVisemePulse(subtitle)
                    startPlayerWithOptionalGentleFade(mp, targetVol, gentleVolume)
                }
                player.setOnCompletionListener {
                    stopMouthPulse()
                    onSpeakingChanged(false, null, null)
                }
                // Exceptions here are swallowed, so a missing or unreadable asset produces no
                // output and no state change.
                player.prepareAsync()
            } catch (e: Exception) {}
        }
    }

    /**
     * Removes the pending ramp step and forgets it, so a new clip starts from its own volume.
     */
    private fun cancelFade() {
        fadeRunnable?.let { mainHandler.removeCallbacks(it) }
        fadeRunnable = null
    }

    /** 按文字节奏以正弦波输出「嘴开合/口型码」帧，不依赖真实音频流。停止时复位嘴型。 */
    private var mouthPulseRunnable: Runnable? = null
    /**
     * Cancels the frame loop and sends one closed-mouth frame (0, 0) so the avatar does not freeze
     * mid-shape.
     */
    private fun stopMouthPulse() {
        mouthPulseRunnable?.let { mainHandler.removeCallbacks(it) }
        mouthPulseRunnable = null
        onMouthVisemeFrame?.invoke(0f, 0)
    }
    /**
     * Restarts the frame loop from time zero; null or blank text uses a default string, so the
     * loop always has characters to step through.
     */
    private fun startMouthVisemePulse(text: String?) {
        stopMouthPulse()
        val spoken = if (text.isNullOrBlank()) "晨光语音播报中" else text
        val startedAt = System.currentTimeMillis()
        val runnable = object : Runnable {
            override fun run() {
                val elapsed = System.currentTimeMillis() - startedAt
                // Advances one character every 195 ms and wraps around; e.g. at 800 ms elapsed the
                // index is 4 modulo the text length, so audio longer than the text keeps cycling
                // it.
                val phoneme = ((elapsed / 195L).toInt().coerceAtLeast(0)) % spoken.length
                val char = spoken[phoneme]
                if (char in "") {
                    onMouthVisemeFrame?.invoke(0.03f, 0)
                } else {
                    // Opening follows half a sine wave within each 195 ms slot, clamped to
                    // 0.12..1; 97 ms into a slot it is about 1.0, while near slot edges it stays
                    // at 0.12.
                    val sustain = sin((elapsed % 195L) / 195.0f * PI).toFloat().coerceIn(0.12f, 1.0f)
                    // Shape code is driven by the character code modulo 5: remainder 0 picks 5 or
                    // 3 by opening, 1 picks 4, 2 picks 2, otherwise 1 for openings under 0.34 and
                    // 3 for larger ones.
                    val seed = char.code % 5
                    val gesture = when {
                        char in "" || seed == 0 -> if (sustain > 0.62f) 5 else 3
                        char in "" || seed == 1 -> 4
                        char in "" || seed == 2 -> 2
                        sustain < 0.34f -> 1
                        else -> 3
                    }
                    onMouthVisemeFrame?.invoke(sustain, gesture)
                }
                // Reposts itself about every 34 ms until stopMouthPulse removes it.
                mainHandler.postDelayed(this, 34L)
            }
        }
        mouthPulseRunnable = runnable
        mainHandler.post(runnable)
    }

    /** 播放本地录音文件，文件不存在时直接回调 onDone。 */
    fun playUploadedVoiceRecording(filePath: String, label: String, subtitle: String, onDone: (() -> Unit)? = null) {
        // A missing file completes immediately without touching current playback.
        val f = File(filePath)
        if (!f.exists()) {
            onDone?.invoke()
            return
        }
        // stopNow() clears finishCallback, so onDone must be stored after it; the recording plays
        // at full gain with no fade.
        stopNow()
        this.finishCallback = onDone
        playLocalMp3(f, label, subtitle, false)
    }

    /**
     * Normal clips start at the target gain. Gentle clips start at min(0.07, target) and rise
     * linearly over eight steps 100 ms apart after a 95 ms delay; e.g. target 0.44 reaches 0.255
     * at step 4 and 0.44 at step 8. The ramp stops early once the player is no longer playing.
     */
    private fun startPlayerWithOptionalGentleFade(mp: MediaPlayer, finalVol: Float, gentleVolume: Boolean) {
        if (!gentleVolume) {
            try { mp.setVolume(finalVol, finalVol) } catch (_: Exception) {}
            mp.start()
            return
        }

        val startVol = min(0.07f, finalVol)
        try { mp.setVolume(startVol, startVol) } catch (_: Exception) {}
        mp.start()
        var step = 1
        fadeRunnable = object : Runnable {
            override fun run() {
                try {
                    if (!mp.isPlaying) return
                    val progress = step.toFloat() / 8f
                    val newVol = startVol + (finalVol - startVol) * progress
                    mp.setVolume(newVol, newVol)
                    if (step >= 8) return
                    step++
                    mainHandler.postDelayed(this, 100)
                } catch (e: Exception) {}
            }
        }
        mainHandler.postDelayed(fadeRunnable!!, 95)
    }

    /**
     * Public stop that defers to the main looper, so it can be called from any thread.
     */
    fun stopSpeaking() {
        mainHandler.post { stopNow() }
    }

    /** 立即停止当前播报（主线程调用），新的播报在此之后开始 */
    private fun stopNow() {
        cancelFade()
        stopMouthPulse()
        mainHandler.removeCallbacks(finishTimer)
        try {
            if (mediaPlayer?.isPlaying == true) mediaPlayer?.stop()
            mediaPlayer?.reset()
        } catch (_: Exception) {}
        try { systemTts?.stop() } catch (_: Exception) {}
        finishCallback = null
        onSpeakingChanged(false, null, null)
    }

    /**
     * Entry point for one utterance. In gentle mode the spoken text gets a polite lead-in while
     * subtitles keep the plain text, and the douyin style is swapped for xiaobing.
     */
    fun speak(
        text: String,
        label: String,
        ttsChannel: String,
        voiceStyle: String,
        relayBaseUrl: String,
        relayApiKey: String,
        customTtsUrl: String,
        customTtsKey: String,
        customTtsModel: String,
        langCode: String = "",
        referenceAudioPath: String? = null,
        gentleUnexpected: Boolean = false,
        onDone: (() -> Unit)? = null
    ) {
        val cleanText = text.trim()
        // Empty text completes at once without stopping the current utterance.
        if (cleanText.isEmpty()) {
            onDone?.invoke()
            return
        }

        val finalSpeakText = if (gentleUnexpected) formatPoliteGentleLeadIn(cleanText, langCode) else cleanText
        val finalVoiceStyle = if (gentleUnexpected && voiceStyle == "douyin") "xiaobing" else voiceStyle

        // Order matters: stopNow() nulls finishCallback, so the new onDone is stored afterwards.
        stopNow()
        this.finishCallback = onDone

        // Mock speech when muted, or in gentle mode on a silent device. Duration is 210 ms per
        // character between 2.4 s and 11 s, e.g. 20 characters give 4200 ms, 5 give the 2400 ms
        // floor and 60 are capped at 11000 ms.
        val shouldMockSpeak = isMuted || (gentleUnexpected && getDeviceMediaVolumeRatio() <= 0.01f)
        if (shouldMockSpeak) {
            onSpeakingChanged(true, label, cleanText)
            startMouthVisemePulse(cleanText)
            val assumedDuration = min(11000L, (cleanText.length * 210L).coerceAtLeast(2400L))
            mainHandler.postDelayed(finishTimer, assumedDuration)
            return
        }

        when {
            // The system engine is used only until it has failed once; afterwards, and for any
            // other channel value, synthesis goes to the cloud, with system_tts mapped to
            // relay_tts.
            ttsChannel == "system_tts" && !systemTtsFailed ->
                speakWithLazySystemTtsOrFallback(finalSpeakText, cleanText, label, langCode, relayBaseUrl, relayApiKey, finalVoiceStyle, gentleUnexpected)
            else -> {
                val cloudChannel = if (ttsChannel == "system_tts") "relay_tts" else ttsChannel
                synthesizeAndPlayCloud(finalSpeakText, cleanText, label, cloudChannel, finalVoiceStyle, langCode, relayBaseUrl, relayApiKey, customTtsUrl, customTtsKey, customTtsModel, referenceAudioPath, gentleUnexpected)
            }
        }
    }

    /** 读参考音频（256 字节 ~ 4MB）转为 data:audio URI，失败返回空串。 */
    private fun encodeReferenceAudioDataUri(path: String?): String {
        // Accepts only existing files between 256 bytes and 4 MiB; MIME type follows the extension
        // (.wav, .m4a, otherwise audio/mpeg). Any read error yields an empty string, which callers
        // treat as no reference sample.
        if (path.isNullOrBlank()) return ""
        return try {
            val f = File(path)
            if (!f.exists() || f.length() < 256L || f.length() > 4L * 1024 * 1024) return ""
            val mime = when {
                f.name.lowercase().endsWith(".wav") -> "audio/wav"
                f.name.lowercase().endsWith(".m4a") -> "audio/mp4"
                else -> "audio/mpeg"
            }
            "data:$mime;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        } catch (_: Exception) { "" }
    }

    /**
     * Runs entirely on ioExecutor. cleanText here is the spoken text, possibly with a lead-in,
     * while displaySubtitle is what the UI shows.
     */
    private fun synthesizeAndPlayCloud(
        cleanText: String,
        displaySubtitle: String,
        avatarLabel: String,
        ttsChannel: String,
        voiceStyle: String,
        langCode: String,
        relayBaseUrl: String,
        relayApiKey: String,
        customTtsUrl: String,
        customTtsKey: String,
        customTtsModel: String,
        referenceAudioPath: String? = null,
        gentleUnexpected: Boolean
    ) {
        ioExecutor.execute {
            // The key covers channel, language, voice, model, reference path and spoken text, so
            // changing any one of them, e.g. only langCode, misses the cache.
            val cacheRawKey = "$ttsChannel|$langCode|$voiceStyle|$customTtsModel|${referenceAudioPath ?: "noref"}|$cleanText"
            val cacheKey = sha1(cacheRawKey)
            val cacheWavFile = File(cacheDir, "$cacheKey.wav")
            val cacheMp3File = File(cacheDir, "$cacheKey.mp3")

            // Cached files of 256 bytes or less are ignored, and WAV is preferred when both
            // formats exist.
            if (cacheWavFile.exists() && cacheWavFile.length() > 256L) {
                dispatchAudioToGpuOrLocal(cacheWavFile, cleanText, avatarLabel, displaySubtitle, gentleUnexpected)
                return@execute
            }
            if (cacheMp3File.exists() && cacheMp3File.length() > 256L) {
                dispatchAudioToGpuOrLocal(cacheMp3File, cleanText, avatarLabel, displaySubtitle, gentleUnexpected)
                return@execute
            }

            // 参考音频样本（为空则走预置音色）
            val refDataUri = encodeReferenceAudioDataUri(referenceAudioPath)

            var fetchedOutputFile: File? = null
            // custom_tts sends a direct chat-completions request when the URL or a mimo- model
            // prefix matches that provider, otherwise a generic /audio/speech request with a
            // default model when none is given.
            if (ttsChannel == "custom_tts") {
                val isXiaomiMimoDirect = customTtsUrl.contains("xiaomimimo.com", ignoreCase = true) ||
                    customTtsModel.startsWith("mimo-", ignoreCase = true)
                if (isXiaomiMimoDirect) {
                    // 小米 MiMo 直连
                    val success = fetchDirectXiaomiMimoWav(
                        customTtsUrl, customTtsKey, customTtsModel,
                        voiceStyle, langCode, cleanText, refDataUri, cacheWavFile
                    )
                    if (success) fetchedOutputFile = cacheWavFile
                } else {
                    fetchedOutputFile = fetchSpeechAudioFile(
                        customTtsUrl, customTtsKey, customTtsModel.ifBlank { "FunAudioLLM/CosyVoice2-0.5B" },
                        voiceStyle, langCode, cleanText, refDataUri, cacheMp3File, cacheWavFile
                    )
                }
            } else {
                // 中转站：有参考音频 → MiMo VoiceClone + DataURI；否则按音色风格选模型
                val wantCloneModel = if (refDataUri.isNotEmpty()) "mimo-v2.5-tts-voiceclone" else "" + voiceStyle
                fetchedOutputFile = fetchSpeechAudioFile(
                    relayBaseUrl, relayApiKey, wantCloneModel,
                    voiceStyle, langCode, cleanText, refDataUri, cacheMp3File, cacheWavFile
                )
            }

            // A missing file or one of 256 bytes or less counts as a failed fetch.
            if (fetchedOutputFile != null && fetchedOutputFile.exists() && fetchedOutputFile.length() > 256L) {
                dispatchAudioToGpuOrLocal(fetchedOutputFile, cleanText, avatarLabel, displaySubtitle, gentleUnexpected)
            } else {
                // 获取音频失败时，改为把纯文本推给 LiveTalking GPU
                val liveTalkingTarget = liveTalkingTargetProvider?.invoke()
                if (liveTalkingTarget != null && postTextToLiveTalkingGpu(liveTalkingTarget.first, liveTalkingTarget.second, cleanText)) {
                    mainHandler.post {
                        onSpeakingChanged(true, avatarLabel, displaySubtitle)
                        startMouthVisemePulse(displaySubtitle)
                        val assumedDuration = min(14000L, (displaySubtitle.length * 215L).coerceAtLeast(2400L))
                        mainHandler.postDelayed(finishTimer, assumedDuration)
                    }
                } else {
                    // 无可用音频：只显示字幕，按文字长度估算时长后结束
                    mainHandler.post {
                        // Subtitle-only path with no mouth animation; duration is 210 ms per
                        // character between 2.4 s and 10 s, e.g. 30 characters give 6300 ms.
                        onSpeakingChanged(true, avatarLabel, displaySubtitle)
                        val assumedDuration = min(10000L, (displaySubtitle.length * 210L).coerceAtLeast(2400L))
                        mainHandler.postDelayed(finishTimer, assumedDuration)
                    }
                }
            }
        }
    }

    /** 有 LiveTalking 目标时推送音频（失败则推文本），否则本机播放 */
    private fun dispatchAudioToGpuOrLocal(
        audioFile: File,
        cleanText: String,
        avatarLabel: String,
        displaySubtitle: String,
        gentleUnexpected: Boolean
    ) {
        // Queried once per clip on ioExecutor. A target counts only if its URL starts with http
        // and its session id is positive.
        val liveTalkingTarget = liveTalkingTargetProvider?.invoke()

        if (liveTalkingTarget != null && liveTalkingTarget.first.startsWith("http") && liveTalkingTarget.second > 0) {
            // Audio upload comes first, and text is pushed only when the upload fails. Either
            // success means playback happens remotely, so the local side only shows subtitles and
            // mouth frames until the estimated duration ends.
            val uploadSuccess = postAudioToLiveTalkingGpu(liveTalkingTarget.first, liveTalkingTarget.second, audioFile)
            val fallbackTextSuccess = !uploadSuccess && postTextToLiveTalkingGpu(liveTalkingTarget.first, liveTalkingTarget.second, cleanText)
            
            if (uploadSuccess || fallbackTextSuccess) {
                val estimatedPlayMillis = estimateAudioFileDurationMs(audioFile, displaySubtitle)
                mainHandler.post {
                    onSpeakingChanged(true, avatarLabel, displaySubtitle)
                    startMouthVisemePulse(displaySubtitle)
                    mainHandler.postDelayed(finishTimer, estimatedPlayMillis)
                }
                return
            }
        }
        // No usable target, or both pushes failed: play the file locally.
        playLocalMp3(audioFile, avatarLabel, displaySubtitle, gentleUnexpected)
    }

    /**
     * WAV files over 1000 bytes: e.g. 96,044 bytes gives 96,000 × 1000 / 48,000 = 2000 ms plus 380
     * = 2380 ms, clamped to 1.8–45 s. Other files use 215 ms per character plus 400, between 2.4 s
     * and 25 s.
     */
    private fun estimateAudioFileDurationMs(file: File, fallbackText: String): Long {
        return if (file.name.endsWith(".wav", ignoreCase = true) && file.length() > 1000L) {
            ((file.length() - 44L) * 1000L / 48000L + 380L).coerceIn(1800L, 45000L)
        } else {
            min(25000L, (fallbackText.length * 215L + 400L).coerceAtLeast(2400L))
        }
    }

    /** 以 multipart 格式把音频上传到 LiveTalking 的 /humanaudio */
    private fun postAudioToLiveTalkingGpu(baseUrl: String, sessionId: Int, audioFile: File): Boolean {
        // Builds the multipart body by hand: a sessionid field, then a file part with MIME from
        // the extension, then the closing boundary. Only a 2xx response counts as success, and any
        // exception returns false.
        val boundary = "" + System.currentTimeMillis()
        return try {
            val url = URL(baseUrl.trimEnd(*charArrayOf()) + "/humanaudio")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            connection.outputStream.use { out ->
                // 写入 sessionid 键值
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"sessionid\"\r\n\r\n$sessionId\r\n").toByteArray(Charsets.UTF_8))
                // 写入声音文件
                val mime = if (audioFile.name.endsWith(".wav", true)) "audio/wav" else "audio/mpeg"
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${audioFile.name}\"\r\nContent-Type: $mime\r\n\r\n").toByteArray(Charsets.UTF_8))
                // The file is streamed into the request rather than read into memory first.
                FileInputStream(audioFile).use { it.copyTo(out) }
                out.write(("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            connection.disconnect()
            code in 200..299
        } catch (e: Exception) { false }
    }

    /** 以 JSON 把文本推送到 LiveTalking 的 /human */
    private fun postTextToLiveTalkingGpu(baseUrl: String, sessionId: Int, text: String): Boolean {
        // Sends text, type echo, interrupt true and sessionid as JSON; 2xx means success, while
        // any other status or an exception returns false.
        return try {
            val url = URL(baseUrl.trimEnd(*charArrayOf()) + "/human")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 4500
            connection.readTimeout = 10000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            val payload = JSONObject().apply {
                put("text", text)
                put("type", "echo")
                put("interrupt", true) // 打断当前播报
                put("sessionid", sessionId)
            }.toString()

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { 
                it.write(payload)
            }
            val code = connection.responseCode
            connection.disconnect()
            code in 200..299
        } catch (e: Exception) { false }
    }

    /**
     * Returns true only after a decoded body of more than 256 bytes is written to outWavFile. A
     * blank key fails before any request, and /chat/completions is appended to the base unless
     * already present.
     */
    private fun fetchDirectXiaomiMimoWav(
        apiBase: String,
        apiKey: String,
        model: String,
        voiceStyle: String,
        langCode: String,
        text: String,
        refDataUri: String,
        outWavFile: File
    ): Boolean {
        val trimmedKey = apiKey.trim()
        if (trimmedKey.isEmpty()) return false
        val endpoint = apiBase.trim().ifBlank { "https://api.xiaomimimo.com/v1" }.trimEnd(*charArrayOf()).let {
            if (it.endsWith("/chat/completions")) it else "$it/chat/completions"
        }
        // Cloning is detected by the data-URI prefix that encodeReferenceAudioDataUri produces; it
        // forces the clone model and sends the data URI itself as the voice.
        val isCloning = refDataUri.startsWith("data:audio/")
        val finalModel = if (isCloning) "mimo-v2.5-tts-voiceclone" else model.ifBlank { "" }
        val selectedVoice = when {
            // 克隆时 voice 字段直接使用参考音频的 data URI
            isCloning -> refDataUri
            else -> when {
                voiceStyle in setOf("", "", "", "", "", "", "", "", "") -> voiceStyle
                !langCode.startsWith("") && langCode != "" -> if (voiceStyle == "douyin") "Milo" else "Chloe"
                voiceStyle == "douyin" -> ""
                voiceStyle == "xiaobing" -> ""
                voiceStyle == "elder" -> ""
                else -> ""
            }
        }

        return try {
            val messagesArray = JSONArray()
            // The text to speak goes in the assistant message; a cloning request also gets a user
            // message first.
            if (isCloning) messagesArray.put(JSONObject().apply { put("role", "user"); put("content", "") })
            messagesArray.put(JSONObject().apply { put("role", "assistant"); put("content", text) })

            val payload = JSONObject().apply {
                put("model", finalModel)
                put("messages", messagesArray)
                put("audio", JSONObject().apply { put("format", "wav"); put("voice", selectedVoice) })
            }.toString()

            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 28000
            connection.doOutput = true
            // The key is sent both as an api-key header and as a Bearer token.
            connection.setRequestProperty("api-key", trimmedKey)
            connection.setRequestProperty("Authorization", "Bearer $trimmedKey")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload) }
            val code = connection.responseCode
            if (code !in 200..299) {
                connection.disconnect()
                return false
            }

            val responseText = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).readText()
            connection.disconnect()

            // Audio is read as base64 from choices[0].message.audio.data; any missing level yields
            // an empty string and a false result.
            val responseObj = JSONObject(responseText)
            val choicesArray = responseObj.optJSONArray("choices")
            val firstChoice = choicesArray?.optJSONObject(0)
            val messageObj = firstChoice?.optJSONObject("message")
            val audioObj = messageObj?.optJSONObject("audio")
            val base64Audio = audioObj?.optString("data", "") ?: ""

            if (base64Audio.isBlank()) return false
            val bytes = Base64.decode(base64Audio, Base64.DEFAULT)
            if (bytes.size <= 256) return false

            outWavFile.writeBytes(bytes)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Generic /audio/speech client. Returns the written file, or null on a non-http base, a
     * non-2xx status, a body of 256 bytes or less, or any exception.
     */
    private fun fetchSpeechAudioFile(
        apiBase: String,
        apiKey: String,
        model: String,
        voice: String,
        langCode: String,
        text: String,
        refDataUri: String,
        mp3Target: File,
        wavTarget: File
    ): File? {
        // A base not starting with http becomes empty, so the check below rejects it;
        // /audio/speech is appended unless already present.
        val endpoint = apiBase.trim().trimEnd(*charArrayOf()).let { if (it.startsWith("http")) it else "" }.let { if (!it.endsWith("/audio/speech")) "$it/audio/speech" else it }
        if (!endpoint.startsWith("http")) return null

        return try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 6000
            connection.readTimeout = 25000
            connection.doOutput = true
            // The Authorization header is left out for a blank key.
            if (apiKey.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            val payload = JSONObject().apply {
                put("model", model)
                put("voice", voice)
                put("lang", langCode)
                put("input", text)
                if (refDataUri.isNotEmpty()) put("reference_audio", refDataUri) // 参考音频克隆字段
                if (voice.length >= 16 && !voice.startsWith("")) put("reference_id", voice)
            }.toString()

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload) }
            val code = connection.responseCode
            if (code !in 200..299) {
                connection.disconnect()
                return null
            }

            val contentTypeStr = (connection.contentType ?: "").lowercase()
            val audioBytes = connection.inputStream.use { it.readBytes() }
            connection.disconnect()

            if (audioBytes.size <= 256) return null
            // The WAV target is chosen when Content-Type mentions wav or the first two bytes match
            // a fixed signature; otherwise the bytes are saved under the .mp3 name.
            val outputFile = if (contentTypeStr.contains("wav") || (audioBytes.size > 4 && audioBytes[0].toInt() == 0x52 && audioBytes[1].toInt() == 0x49)) wavTarget else mp3Target
            outputFile.writeBytes(audioBytes)
            outputFile
        } catch (e: Exception) { null }
    }

    /**
     * Lazily creates the shared player, tagged as media usage with speech content.
     */
    private fun ensurePlayer(): MediaPlayer {
        mediaPlayer?.let { return it }
        val player = MediaPlayer()
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        mediaPlayer = player
        return player
    }

    /**
     * Main-looper local playback for cached or recorded files. Gain drops to zero only in gentle
     * mode on a silent device; the subtitle then shows for max(2400, 200 ms per character) before
     * finishTimer fires.
     */
    private fun playLocalMp3(file: File, avatarLabel: String, subtitle: String, gentleVolume: Boolean) {
        mainHandler.post {
            try {
                cancelFade()
                val targetVol = resolveTargetGain(gentleVolume)
                if (targetVol <= 0.01f) {
                    onSpeakingChanged(true, avatarLabel, subtitle)
                    mainHandler.postDelayed(finishTimer, max(2400L, subtitle.length * 200L))
                    return@post
                }
                val player = ensurePlayer()
                player.reset()
                player.setDataSource(file.absolutePath)
                // Prepared 回调内才起播放/口型脉冲——prepareAsync 是异步准备。
                player.setOnPreparedListener { mp ->
                    onSpeakingChanged(true, avatarLabel, subtitle)
                    startMouthVisemePulse(subtitle)
                    startPlayerWithOptionalGentleFade(mp, targetVol, gentleVolume)
                }
                // Completion, error and setup exceptions all end in notifyFinish, so the caller's
                // onDone still runs; returning true from the error listener marks the error
                // handled, so completion is not also reported.
                player.setOnCompletionListener { notifyFinish() }
                player.setOnErrorListener { _, _, _ -> notifyFinish(); true }
                player.prepareAsync()
            } catch (e: Exception) { notifyFinish() }
        }
    }

    /**
     * The engine is created on first use and speaks from inside its init callback; later calls
     * reuse it, reapply the language and speak directly if it became ready.
     */
    private fun speakWithLazySystemTtsOrFallback(
        text: String,
        displaySubtitle: String,
        avatarLabel: String,
        langCode: String,
        fallbackRelayBase: String,
        fallbackRelayKey: String,
        fallbackVoice: String,
        gentleUnexpected: Boolean
    ) {
        mainHandler.post {
            // 系统 TTS 不可用或被拦截时：记录失败、回调通知，并改用云端语音播报
            val fallbackToCloud: (reason: String) -> Unit = { reason ->
                systemTtsFailed = true
                onSystemTtsFallback?.invoke(reason)
                synthesizeAndPlayCloud(text, displaySubtitle, avatarLabel, "relay_tts", fallbackVoice, langCode, fallbackRelayBase, fallbackRelayKey, "", "", "", null, gentleUnexpected)
            }
            // Every failure route calls fallbackToCloud, which sets systemTtsFailed, reports the
            // reason and synthesizes through relay_tts with no reference audio or custom endpoint;
            // that synthesis runs on ioExecutor.
            try {
                val target = ApiUiTranslator.toJavaLocale(langCode)
                if (systemTts == null) {
                    systemTts = TextToSpeech(context.applicationContext) { status ->
                        if (status != TextToSpeech.SUCCESS) {
                            fallbackToCloud("本机系统 TTS 不可用（常见于一加等机型权限限制），已自动切回免权限云端语音")
                            return@TextToSpeech
                        }
                        val langResult = systemTts?.setLanguage(target)
                        // Ready only if the language result is neither missing data nor
                        // unsupported.
                        systemTtsReady = langResult != TextToSpeech.LANG_MISSING_DATA && langResult != TextToSpeech.LANG_NOT_SUPPORTED
                        // Progress callbacks arrive off the main thread; notifyFinish posts to the
                        // main looper before touching shared state.
                        systemTts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {}
                            override fun onDone(utteranceId: String?) { notifyFinish() }
                            @Deprecated("Deprecated in Java")
                            override fun onError(utteranceId: String?) { notifyFinish() }
                        })
                        if (systemTtsReady) {
                            onSpeakingChanged(true, avatarLabel, displaySubtitle)
                            // Volume follows the same gain as audio clips: 1 normally, or the
                            // gentle band value.
                            val ttsParams = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, resolveTargetGain(gentleUnexpected)) }
                            val speakResult = systemTts?.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams, UUID.randomUUID().toString())
                            // speak() 返回 ERROR 时改用云端语音
                            if (speakResult == TextToSpeech.ERROR) {
                                fallbackToCloud("本机系统 TTS 调用被拦截（常见于一加/定制系统权限限制），已自动切回免权限云端语音")
                            }
                        } else fallbackToCloud("本机缺少中文系统语音包，已自动切回免权限云端语音")
                    }
                    // Returns at once; the first utterance is spoken from the init callback.
                    return@post
                }
                // An engine that exists but is not ready, including one whose init is still
                // pending, takes the cloud path.
                if (systemTtsReady) {
                    systemTts?.setLanguage(target)
                    onSpeakingChanged(true, avatarLabel, displaySubtitle)
                    val ttsParams = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, resolveTargetGain(gentleUnexpected)) }
                    val speakResult = systemTts?.speak(text, TextToSpeech.QUEUE_FLUSH, ttsParams, UUID.randomUUID().toString())
                    if (speakResult == TextToSpeech.ERROR) {
                        fallbackToCloud("本机系统 TTS 播报受阻，已自动切回免权限云端语音")
                    }
                } else fallbackToCloud("本机系统 TTS 未就绪，已自动切回免权限云端语音")
            } catch (e: Exception) {
                fallbackToCloud("本机系统 TTS 权限受限，已自动切回免权限云端语音")
            }
        }
    }

    /**
     * Posted to the main looper so it can be called from player, engine or timer threads. The
     * callback is taken and cleared before it runs, so it fires at most once, and a new speak()
     * started from inside it keeps its own onDone.
     */
    internal fun notifyFinish() {
        mainHandler.post {
            stopMouthPulse()
            onSpeakingChanged(false, null, null)
            val cb = finishCallback
            finishCallback = null
            cb?.invoke()
        }
    }

    /**
     * Queues stopNow, then releases the player and engine and stops ioExecutor; queued synthesis
     * tasks are dropped and the running one is interrupted.
     */
    fun shutdown() {
        stopSpeaking()
        try { mediaPlayer?.release() } catch (_: Exception) {}
        try { systemTts?.shutdown() } catch (_: Exception) {}
        ioExecutor.shutdownNow()
    }

    /**
     * Lowercase hex SHA-1 of the UTF-8 input, 40 characters, used as the cache file name.
     */
    private fun sha1(input: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
