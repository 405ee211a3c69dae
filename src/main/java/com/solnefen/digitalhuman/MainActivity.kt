/*
 * Builds the whole main screen in code and connects its controls to the settings store, speech
 * engine, voiceprint manager, recorder, camera sentry and live comment collector. onCreate creates
 * those helpers before buildScreen, because buildScreen reads engine values and the collector's
 * WebView; their callbacks only touch views when invoked later. Typed text and live comments are
 * spoken through speakOnStage, and most of its completion callbacks call resumeLoop so the
 * broadcast loop posts its next round on mainHandler. Pill buttons take their text from the
 * AppI18n pack and are rewritten by applyLabels on each language change, while fixed Chinese text
 * elsewhere is left to ApiUiTranslator.
 */
package com.solnefen.digitalhuman

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.solnefen.digitalhuman.core.BillingAndAdBridge
import com.solnefen.digitalhuman.core.BossVoiceprintManager
import com.solnefen.digitalhuman.core.BuiltInLiveDanmakuCollector
import com.solnefen.digitalhuman.core.CameraSentryController
import com.solnefen.digitalhuman.core.CompactVadRecorder
import com.solnefen.digitalhuman.core.FileAndVoiceMaterialHelper
import com.solnefen.digitalhuman.core.FreeSpeechEngine
import com.solnefen.digitalhuman.core.LocalAutonomousEngine
import com.solnefen.digitalhuman.ui.ApiUiTranslator
import com.solnefen.digitalhuman.ui.AppI18n
import com.solnefen.digitalhuman.ui.AppPalette
import com.solnefen.digitalhuman.ui.AppTheme
import com.solnefen.digitalhuman.ui.AppleSoftIcons
import java.io.File

/** 主界面：数字人舞台与播报、素材、声纹、看店、弹幕、语言、算力点和设置的控件，全部用代码构建。 */
class MainActivity : Activity() {

    lateinit var engine: LocalAutonomousEngine
    lateinit var speechEngine: FreeSpeechEngine
    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile var isCurrentlySpeaking = false
    var isLoopRunning = false
    var loopCursor = 0

    private lateinit var ui: AppPalette
    private lateinit var translator: ApiUiTranslator
    private lateinit var recorder: CompactVadRecorder
    private lateinit var boss: BossVoiceprintManager
    lateinit var collector: BuiltInLiveDanmakuCollector
    var sentry: CameraSentryController? = null
    /**
     * One shared instance: removeCallbacks cancels only postings of this same object, which is how
     * toggleLoop and resumeLoop keep at most one round queued.
     */
    private val loopRunnable by lazy { LoopRunnable(this) }
    /**
     * Set true when a non-Chinese language is picked from the panel and false when Chinese is
     * picked; detectImmediateLangSwitch receives it with each typed line.
     */
    private var langLockedByHand = false
    /**
     * Each pill paired with the function that reads its text from a language pack; applyLabels
     * reruns every pair against the current pack.
     */
    private val labelled = mutableListOf<Pair<TextView, (AppI18n.Strings) -> String>>()
    /**
     * Inputs keyed by the engine property name they save to, in creation order; the tests fill and
     * read them by key.
     */
    val settingInputs = LinkedHashMap<String, EditText>()
    /**
     * One closure per setting input; saveSettings runs them all, so nothing typed reaches the
     * engine until Save is tapped.
     */
    private val settingSavers = mutableListOf<() -> Unit>()

    lateinit var root: LinearLayout
    lateinit var statusLine: TextView
    lateinit var avatarLabel: TextView
    lateinit var subtitle: TextView
    lateinit var mouth: View
    lateinit var notice: TextView
    lateinit var input: EditText
    lateinit var langPanel: LinearLayout
    lateinit var settingsPanel: LinearLayout
    lateinit var bossState: TextView
    lateinit var linkInput: EditText
    lateinit var danmakuStatus: TextView
    lateinit var pointsLine: TextView
    lateinit var langPill: TextView
    lateinit var speakerPill: TextView
    lateinit var tunePill: TextView
    lateinit var speakPill: TextView
    lateinit var gentlePill: TextView
    lateinit var stopPill: TextView
    lateinit var loopPill: TextView
    lateinit var filePill: TextView
    lateinit var tapTalkPill: TextView
    lateinit var sentryPill: TextView
    lateinit var enrollPill: TextView
    lateinit var verifyPill: TextView
    lateinit var clearPill: TextView
    lateinit var connectPill: TextView
    lateinit var savePill: TextView
    lateinit var adPill: TextView
    lateinit var rechargePill: TextView
    lateinit var clipFirstSwitch: CheckBox
    lateinit var cloneSwitch: CheckBox

    /**
     * Looked up on every read, so right after engine.appLang changes the next access already
     * returns the new pack.
     */
    private val s get() = AppI18n.of(engine.appLang)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The engine and the voiceprint manager share this one preferences file.
        val prefs = getSharedPreferences("solnefen_live", MODE_PRIVATE)
        engine = LocalAutonomousEngine(prefs)
        boss = BossVoiceprintManager(prefs)
        recorder = CompactVadRecorder(this)
        translator = ApiUiTranslator(this)
        ui = AppTheme.resolve(this)
        // When speaking stops, or a line arrives with a blank label, the avatar falls back to the
        // brand name; the subtitle shows the spoken text only while speaking and the idle hint
        // afterwards.
        speechEngine = FreeSpeechEngine(this) { speaking, label, text ->
            isCurrentlySpeaking = speaking
            avatarLabel.text = if (speaking && !label.isNullOrBlank()) label else s.brand
            subtitle.text = if (speaking) text.orEmpty() else s.stageIdleHint
        }
        // Mouth height follows amplitude: amp 0 gives scaleY 0.2, amp 0.5 gives 0.2 + 1.2 = 1.4,
        // amp 1 gives 2.6.
        speechEngine.onMouthVisemeFrame = { amp, _ -> mouth.scaleY = 0.2f + amp * 2.4f }
        speechEngine.onSystemTtsFallback = { reason -> runOnUiThread { statusLine.text = reason } }
        speechEngine.onGentleVolumeAttenuated = { runOnUiThread { statusLine.text = "手机音量较高，柔和播报已自动调低音量" } }
        // Evaluated each time it is called, so it returns the currently saved liveTalkingUrl and
        // liveTalkingSessionId.
        speechEngine.liveTalkingTargetProvider = { engine.liveTalkingUrl to engine.liveTalkingSessionId }
        // A comment with a blank user is spoken alone, otherwise as user and comment joined by a
        // full-width colon; the platform string becomes the stage label and the loop resumes once
        // speaking ends. The second callback only shows status text.
        collector = BuiltInLiveDanmakuCollector(this, { platform, user, comment ->
            speakOnStage(if (user.isBlank()) comment else "$user：$comment", platform) { resumeLoop() }
        }) { _, message -> danmakuStatus.text = message }
        buildScreen()
        applyLabels()
        // A sentry mode left on by the last run is cleared first because toggleSentry flips the
        // flag; flipping from false turns it on again through the camera permission check and
        // controller start.
        if (engine.sentryMode) { engine.sentryMode = false; toggleSentry() }
        // buildScreen already used the Chinese pack, so only another saved language needs the
        // switch and its translation pass.
        if (engine.appLang != "zh") switchLanguage(engine.appLang)
    }

    override fun onDestroy() {
        // Cancels any queued loop round so none runs after the activity is destroyed.
        mainHandler.removeCallbacks(loopRunnable)
        // Only toggleLoop starts the keep-alive service, so it is stopped here only while the loop
        // is on.
        if (isLoopRunning) LiveKeepAliveService.stop(this)
        sentry?.stop()
        collector.stop(silent = true)
        speechEngine.shutdown()
        super.onDestroy()
    }

    /** 在舞台上播报一段文字：按设置选择语音通道，开启声音复刻时以最新一段原声录音为参考。 */
    fun speakOnStage(text: String, label: String, gentle: Boolean = false, onDone: () -> Unit) {
        speechEngine.speak(
            text, label, engine.ttsChannel, engine.voiceStyle, engine.relayApiBase, engine.officialRelaySubKey,
            engine.customTtsUrl, engine.customTtsKey, engine.customTtsModel,
            langCode = engine.appLang,
            referenceAudioPath = if (engine.useVoiceClone) engine.uploadedAudioClips.lastOrNull() else null,
            gentleUnexpected = gentle,
            onDone = onDone
        )
    }

    private fun buildScreen() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = AppTheme.dp(this@MainActivity, 16)
            setPadding(pad, pad, pad, pad)
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(ui.bg); addView(root) })

        // These click lambdas reference panels built further down; they only run after buildScreen
        // has finished.
        langPill = pill({ it.shortLang }, AppleSoftIcons.Kind.GLOBE) { AppTheme.toggleInlinePanel(langPanel) }
        speakerPill = pill({ if (speechEngine.isMuted) it.speakerMuted else it.speakerOn }, AppleSoftIcons.Kind.SPEAKER) {
            speechEngine.isMuted = !speechEngine.isMuted
            applyLabels()
        }
        tunePill = pill({ it.btnTune }, AppleSoftIcons.Kind.CHEVRON_DOWN) { AppTheme.toggleInlinePanel(settingsPanel) }
        root.addView(row(langPill, speakerPill, tunePill))

        langPanel = vertical().apply { visibility = View.GONE }
        // Options show their native language names, so the translator is told to skip the whole
        // panel.
        ApiUiTranslator.markNoTranslate(langPanel)
        AppI18n.SUPPORTED_LANGS.forEach { option ->
            langPanel.addView(AppTheme.makePillButton(this, option.nativeName, ui.surface, ui.textPrimary, ui.border) {
                // Picking Chinese clears the hand lock; any other choice sets it.
                langLockedByHand = option.code != "zh"
                AppTheme.toggleInlinePanel(langPanel, false)
                switchLanguage(option.code)
            })
        }
        root.addView(langPanel)

        val stage = AppTheme.makeCard(this, ui)
        statusLine = label(ui.emeraldText, 12f)
        avatarLabel = label(ui.textPrimary, 17f)
        mouth = View(this).apply {
            background = AppTheme.pillBg(this@MainActivity, ui.danger, 4)
            layoutParams = LinearLayout.LayoutParams(AppTheme.dp(this@MainActivity, 44), AppTheme.dp(this@MainActivity, 8))
            scaleY = 0.2f
        }
        subtitle = label(ui.textSecondary, 15f)
        listOf(statusLine, avatarLabel, mouth, subtitle).forEach { stage.addView(it) }
        // The stage shows spoken and pack text, so the translator skips it.
        ApiUiTranslator.markNoTranslate(stage)
        root.addView(stage)
        notice = label(ui.textSecondary, 13f).also { ApiUiTranslator.markNoTranslate(it); root.addView(it) }

        input = AppTheme.makeRoundedInput(this, ui, s.chatHint)
        ApiUiTranslator.markNoTranslate(input)
        root.addView(input)
        speakPill = pill({ it.btnSpeak }, AppleSoftIcons.Kind.WAVEFORM, primary = true) { onSpeakTyped(gentle = false) }
        gentlePill = pill({ it.gentleRead }, AppleSoftIcons.Kind.NOTICE_STAR) { onSpeakTyped(gentle = true) }
        stopPill = AppTheme.makeCircleIcon(this, "■", ui.surface, ui.danger, strokeColor = ui.border) {
            speechEngine.stopSpeaking()
            resumeLoop()
        }
        root.addView(row(speakPill, gentlePill, stopPill))
        loopPill = pill({ if (isLoopRunning) it.btnStopLoop else it.btnLoop }, AppleSoftIcons.Kind.AGENT_LOOP) { toggleLoop() }
        filePill = pill({ it.btnFile }, AppleSoftIcons.Kind.FILE_PLUS) { pickFile() }
        root.addView(row(loopPill, filePill))
        tapTalkPill = pill({ it.btnTapTalk }, AppleSoftIcons.Kind.MIC) { tapTalk() }
        sentryPill = pill({ it.modeSentry }, AppleSoftIcons.Kind.CAMERA) { toggleSentry() }
        root.addView(row(tapTalkPill, sentryPill))

        val bossCard = AppTheme.makeCard(this, ui)
        bossCard.addView(label(ui.textPrimary, 14f).apply { text = "老板声纹" })
        bossState = label(ui.textSecondary, 13f).also { ApiUiTranslator.markNoTranslate(it) }
        bossCard.addView(bossState)
        // If the microphone permission is missing, granted asks for it and returns false and
        // enrollment does not start.
        enrollPill = plainPill("录入声纹", AppleSoftIcons.Kind.MIC) {
            if (granted(Manifest.permission.RECORD_AUDIO, REQ_MIC_BOSS)) boss.enroll { _, message -> notice.text = message; refreshBoss() }
        }
        verifyPill = plainPill("验证声纹", AppleSoftIcons.Kind.CHECK_CIRCLE) {
            if (granted(Manifest.permission.RECORD_AUDIO, REQ_MIC_BOSS)) boss.verifyQuickBurst { isBoss ->
                notice.text = if (isBoss) "✓ 是老板本人的声音" else "✗ 不是老板的声音"
            }
        }
        clearPill = plainPill("清除声纹", AppleSoftIcons.Kind.CLOSE) { boss.clear(); refreshBoss() }
        bossCard.addView(row(enrollPill, verifyPill, clearPill))
        root.addView(bossCard)

        val liveCard = AppTheme.makeCard(this, ui)
        liveCard.addView(label(ui.textPrimary, 14f).apply { text = "直播间弹幕" })
        // Prefilled with the last saved share text.
        linkInput = AppTheme.makeRoundedInput(this, ui, "粘贴直播间分享链接或房间号", engine.savedLiveShareLink)
        connectPill = plainPill("连接 / 断开弹幕", AppleSoftIcons.Kind.ARROW_UP) {
            // The same button connects or disconnects, depending on whether the collector is
            // running.
            if (collector.isRunning) collector.stop() else collector.connectFromShareInput(linkInput.text.toString(), engine)
        }
        danmakuStatus = label(ui.textSecondary, 12f).also { ApiUiTranslator.markNoTranslate(it) }
        listOf(linkInput, connectPill, danmakuStatus).forEach { liveCard.addView(it) }
        // The collector's WebView stays in the view tree at 1×1 px, attached to the window but
        // barely visible.
        liveCard.addView(collector.companionWebView, LinearLayout.LayoutParams(1, 1))
        root.addView(liveCard)

        // Must exist before the setting and checkBox calls below, which add their views straight
        // into it.
        settingsPanel = vertical().apply { visibility = View.GONE }
        setting("cloudServerUrl", "云端服务器地址", engine.cloudServerUrl) { engine.cloudServerUrl = it }
        setting("relaySiteUrl", "中转站地址", engine.relaySiteUrl) { engine.relaySiteUrl = it }
        setting("officialRelaySubKey", "中转站子密钥", engine.officialRelaySubKey) { engine.officialRelaySubKey = it }
        setting("registeredPhone", "手机号", engine.registeredPhone) { engine.registeredPhone = it }
        // A blank channel is saved as system_tts.
        setting("ttsChannel", "语音通道：system_tts / relay_tts / custom_tts", engine.ttsChannel) { engine.ttsChannel = it.ifBlank { "system_tts" } }
        setting("voiceStyle", "音色", engine.voiceStyle) { engine.voiceStyle = it }
        setting("customTtsUrl", "自定义 TTS 地址", engine.customTtsUrl) { engine.customTtsUrl = it }
        setting("customTtsKey", "自定义 TTS 密钥", engine.customTtsKey) { engine.customTtsKey = it }
        setting("customTtsModel", "自定义 TTS 模型", engine.customTtsModel) { engine.customTtsModel = it }
        setting("liveTalkingUrl", "LiveTalking 地址", engine.liveTalkingUrl) { engine.liveTalkingUrl = it }
        // A session id of 0 shows as an empty field; on save, blank or "abc" becomes 0 while "7"
        // becomes 7.
        setting("liveTalkingSessionId", "LiveTalking 会话 ID", engine.liveTalkingSessionId.takeIf { it > 0 }?.toString().orEmpty()) {
            engine.liveTalkingSessionId = it.toIntOrNull() ?: 0
        }
        // Checkbox states reach the engine only in saveSettings.
        clipFirstSwitch = checkBox("原声录音优先", engine.useUploadedVoiceFirst)
        cloneSwitch = checkBox("声音复刻（参考最新原声录音）", engine.useVoiceClone)
        savePill = plainPill("保存设置", AppleSoftIcons.Kind.CHECK_CIRCLE) { saveSettings() }
        settingsPanel.addView(savePill)
        pointsLine = label(ui.textPrimary, 14f).also { ApiUiTranslator.markNoTranslate(it); settingsPanel.addView(it) }
        adPill = plainPill("看激励视频 +60", AppleSoftIcons.Kind.NOTICE_STAR) {
            // The points line is reread from engine.cachedRemainingPoints once the callback
            // reports.
            BillingAndAdBridge.launchRewardedAd(this, engine) { _, message -> notice.text = message; refreshPoints() }
        }
        rechargePill = plainPill("充值 6 元 · 600 算力点", AppleSoftIcons.Kind.BRAND_MARK) {
            BillingAndAdBridge.launchPaymentSdk(this, engine, 600, 600) { _, message -> notice.text = message; refreshPoints() }
        }
        settingsPanel.addView(row(adPill, rechargePill))
        root.addView(settingsPanel)
        // Both views now exist, so their initial text can be filled.
        refreshBoss()
        refreshPoints()
    }

    private fun onSpeakTyped(gentle: Boolean) {
        val text = input.text.toString().trim()
        // A typed language switch phrase is checked first; if it names a language other than the
        // current one, the input is cleared and nothing is spoken, e.g. "switch to english" under
        // Chinese moves the app to en.
        val lang = AppI18n.detectImmediateLangSwitch(text, engine.appLang, langLockedByHand)
        if (lang != null && lang != engine.appLang) {
            input.setText("")
            switchLanguage(lang)
            return
        }
        // Empty text is still handed to speakOnStage, but the loop is resumed only after non-empty
        // text.
        speakOnStage(text, if (gentle) s.gentleRead else s.brand, gentle) { if (text.isNotEmpty()) resumeLoop() }
    }

    fun switchLanguage(code: String) {
        engine.appLang = code
        applyLabels()
        // Pack-based labels have already changed; the translator then walks the whole tree for
        // fixed text, and the status line shows a progress badge while it reports translating,
        // restoring the state text afterwards.
        translator.applyFullViewTreeTranslation(root, code, engine, onProgressState = { translating, badge ->
            if (translating) statusLine.text = "⟳ $badge …" else refreshStatus()
        })
    }

    private fun applyLabels() {
        labelled.forEach { (view, label) -> view.text = label(s) }
        input.hint = s.chatHint
        // While a line is being spoken, the avatar label and subtitle belong to that line and are
        // left alone.
        if (!isCurrentlySpeaking) {
            avatarLabel.text = s.brand
            subtitle.text = s.stageIdleHint
        }
        refreshStatus()
    }

    private fun refreshStatus() {
        // Sentry mode outranks the loop, which outranks idle.
        statusLine.text = when {
            engine.sentryMode -> s.statusSentry
            isLoopRunning -> s.statusLoop
            else -> s.statusIdle
        }
    }

    private fun refreshBoss() {
        bossState.text = if (boss.isEnrolled()) "店主声纹：已录入" else "店主声纹：未录入"
    }

    private fun refreshPoints() {
        pointsLine.text = "算力点：${engine.cachedRemainingPoints}"
    }

    private fun toggleLoop() {
        isLoopRunning = !isLoopRunning
        // Removing before posting means repeated toggles never queue two rounds.
        mainHandler.removeCallbacks(loopRunnable)
        if (isLoopRunning) {
            mainHandler.post(loopRunnable)
            LiveKeepAliveService.start(this)
        } else {
            LiveKeepAliveService.stop(this)
        }
        applyLabels()
    }

    private fun toggleSentry() {
        // Permission is checked only when turning on; if missing, the request goes out, the flag
        // stays unchanged, and onRequestPermissionsResult calls toggleSentry again once granted.
        if (!engine.sentryMode && !granted(Manifest.permission.CAMERA, REQ_CAMERA)) return
        engine.sentryMode = !engine.sentryMode
        if (engine.sentryMode) {
            // The controller gets a check of whether a line is playing and a callback that plays a
            // prerecorded welcome.
            val controller = CameraSentryController(this, { isCurrentlySpeaking }) {
                speechEngine.playPreRecordedWelcome("欢迎光临，喜欢什么随便看看～")
            }
            sentry = controller
            // When start fails the mode is rolled back so the saved flag and status line do not
            // report sentry as on.
            if (!controller.start()) {
                engine.sentryMode = false
                sentry = null
                notice.text = "没有可用的摄像头，安静看店未开启"
            }
        } else {
            sentry?.stop()
            sentry = null
            // Leaving sentry lets a running loop continue right away.
            resumeLoop()
        }
        refreshStatus()
    }

    /** 循环播报进行中时接着排下一轮（先撤掉已排的一轮，同一时刻只排一轮）：弹幕、手动播报或 ■ 打断循环的当前一句后，以及离开看店时。 */
    private fun resumeLoop() {
        if (!isLoopRunning) return
        mainHandler.removeCallbacks(loopRunnable)
        mainHandler.post(loopRunnable)
    }

    private fun pickFile() {
        // Any MIME type may be picked; FileAndVoiceMaterialHelper decides whether the result is
        // audio or script.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        startActivityForResult(intent, REQ_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Other request codes, a cancelled pick and an empty result are ignored.
        if (requestCode != REQ_FILE || resultCode != RESULT_OK || uri == null) return
        val material = try {
            FileAndVoiceMaterialHelper.parseUri(this, uri)
        } catch (e: Exception) {
            notice.text = "无法读取文件：${e.message ?: e.javaClass.simpleName}"
            return
        }
        val audio = material.savedAudioPath
        // Both lists are persisted properties, so += reads the stored list, appends and writes the
        // whole new list back; audio goes to the clip pool, otherwise the parsed script lines join
        // loopScripts.
        if (audio != null) engine.uploadedAudioClips += audio else engine.loopScripts += material.parsedScriptLines
        notice.text = material.summaryBadge
    }

    private fun tapTalk() {
        // A tap while recording ends the recording early; its result arrives through the callback
        // of the first tap.
        if (recorder.isRecording) {
            recorder.stopEarly()
            return
        }
        if (!granted(Manifest.permission.RECORD_AUDIO, REQ_MIC)) return
        notice.text = "正在录音…"
        recorder.recordCompactSpeech { wav, hint ->
            if (wav == null) {
                notice.text = hint
                return@recordCompactSpeech
            }
            val dir = File(filesDir, "streamer_voice_clips").apply { mkdirs() }
            // The recorder's file is copied into filesDir under a timestamped name, so each clip
            // is kept separately.
            val clip = wav.copyTo(File(dir, "clip_${System.currentTimeMillis()}.wav"), overwrite = true)
            engine.uploadedAudioClips += clip.absolutePath
            // Size is shown in whole KB but at least 1: 700 bytes shows 1KB, 5000 bytes shows 4KB.
            notice.text = "已存入主播原声录音：${clip.name} (${(clip.length() / 1024).coerceAtLeast(1)}KB)"
        }
    }

    private fun granted(permission: String, requestCode: Int): Boolean {
        // Returns true only if already granted; otherwise it asks and returns false so the caller
        // stops, and the answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true
        requestPermissions(arrayOf(permission), requestCode)
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as when the request dialog is dismissed, counts as not granted.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        // Only the tap-to-talk and camera requests rerun their action; a voiceprint grant does
        // nothing here, so enrollment or verification needs another tap.
        when (requestCode) {
            REQ_MIC -> tapTalk()
            REQ_CAMERA -> toggleSentry()
        }
    }

    private fun saveSettings() {
        // Each engine setter writes to preferences immediately, so after this loop every field is
        // stored.
        settingSavers.forEach { it() }
        engine.useUploadedVoiceFirst = clipFirstSwitch.isChecked
        engine.useVoiceClone = cloneSwitch.isChecked
        notice.text = "设置已保存"
    }

    private fun setting(key: String, hint: String, value: String, save: (String) -> Unit) {
        val field = AppTheme.makeRoundedInput(this, ui, hint, value)
        // A repeated key would replace the map entry, yet both savers would still run.
        settingInputs[key] = field
        settingSavers += { save(field.text.toString()) }
        settingsPanel.addView(field)
    }

    /**
     * Added straight to settingsPanel, like setting(), so it must be called after the panel
     * exists.
     */
    private fun checkBox(text: String, checked: Boolean) = CheckBox(this).apply {
        this.text = text
        isChecked = checked
        setTextColor(ui.textPrimary)
        settingsPanel.addView(this)
    }

    /** 文字取自 AppI18n 语言包的按钮，切换语言时重新套用，不交给翻译桥。 */
    private fun pill(label: (AppI18n.Strings) -> String, icon: AppleSoftIcons.Kind, primary: Boolean = false, onClick: () -> Unit): TextView {
        val fg = if (primary) ui.accentText else ui.textPrimary
        val view = AppTheme.makePillButton(this, label(s), if (primary) ui.accent else ui.surface, fg, ui.border, onClick = onClick)
        AppleSoftIcons.bindStart(view, this, icon, fg)
        ApiUiTranslator.markNoTranslate(view)
        labelled += view to label
        return view
    }

    /** 中文固定文字的按钮，其他语言下由 ApiUiTranslator 翻译。 */
    private fun plainPill(text: String, icon: AppleSoftIcons.Kind, onClick: () -> Unit): TextView =
        AppTheme.makePillButton(this, text, ui.surface, ui.textPrimary, ui.border, onClick = onClick).also {
            AppleSoftIcons.bindStart(it, this, icon, ui.textPrimary)
        }

    /**
     * Not marked no-translate; callers that show dynamic text mark it themselves.
     */
    private fun label(color: Int, sizeSp: Float) = TextView(this).apply {
        setTextColor(color)
        textSize = sizeSp
    }

    private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * A view keeps its own LinearLayout params, such as the mouth bar's 44×8 dp, otherwise it gets
     * wrap-content; margins are 0 on the left and the 6 dp gap on top, right and bottom.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        val gap = AppTheme.dp(this@MainActivity, 6)
        views.forEach {
            val params = it.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(it, params.apply { setMargins(0, gap, gap, gap) })
        }
    }

    /**
     * Distinct codes let onActivityResult and onRequestPermissionsResult tell callers apart;
     * REQ_MIC_BOSS matches no branch there.
     */
    companion object {
        private const val REQ_FILE = 41
        private const val REQ_MIC = 42
        private const val REQ_MIC_BOSS = 43
        private const val REQ_CAMERA = 44
    }
}
