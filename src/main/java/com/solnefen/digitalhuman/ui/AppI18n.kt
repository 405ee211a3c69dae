/*
 * Holds the app's fixed UI text for six languages and the logic that picks or switches between
 * them. A language code such as "ja" is the shared key. SUPPORTED_LANGS lists the choices shown to
 * the user, of() turns a code into a Strings bundle from the private TABLE, and toJavaLocale()
 * turns the same code into a java.util.Locale. detectImmediateLangSwitch() reads raw user input.
 * It first matches explicit switch phrases, then, when the current language is not Chinese, counts
 * Chinese characters to decide whether to return "zh". All data is immutable and built once when
 * the object is first used, so calls need no particular order.
 */
package com.solnefen.digitalhuman.ui

import java.util.Locale

/**
 * 原野 AI — 国际化 (i18n) 语言包
 * 支持 zh/en/ja/fr/es/ko
 */
object AppI18n {

    /**
     * One entry of the language picker. The code is the key that of() and toJavaLocale() expect,
     * so it must match a TABLE key and a toJavaLocale branch, or those calls fall back to Chinese.
     */
    data class LangOption(
        val code: String,      // zh, en, ja, fr, es, ko
        val nativeName: String,// 简体中文, English, 日本語, Français, Español, 한국어
        val shortBadge: String // 中文, EN, 日本語, FR, ES, KR
    )

    /**
     * The picker order follows this list, with Chinese first. Each code here has a TABLE entry and
     * a toJavaLocale branch. shortBadge repeats the shortLang value of the matching Strings
     * bundle, so a badge label change has to be made in both places to stay consistent.
     */
    val SUPPORTED_LANGS = listOf(
        LangOption("zh", "简体中文", "中文"),
        LangOption("en", "English", "EN"),
        LangOption("ja", "日本語", "日本語"),
        LangOption("fr", "Français", "FR"),
        LangOption("es", "Español", "ES"),
        LangOption("ko", "한국어", "KR")
    )

    /**
     * 全局多语言字典表
     */
    data class Strings(
        val brand: String,                   // "原野" / "原野 AI"
        val shortLang: String,               // 下拉框上标签: 中文 / EN / 日本語 / FR / ES / KR
        val trialFmt: String,                // %02d:%02d
        val trialDone: String,               // 试用已满
        val memberVip: String,               // 正式会员
        val speakerOn: String,               // 外放
        val speakerMuted: String,            // 静音看字
        val presetsBtn: String,              // 选店型
        val statusIdle: String,              // 待机
        val statusSentry: String,            // ● 安静看店
        val statusLoop: String,              // ● 播报中
        val tabChat: String,                 // 对话
        val tabStage: String,                // 数字人
        val tabAccount: String,              // 账号与设置
        val modeLive: String,                // 直播
        val modeVtuber: String,              // 虚拟代播
        val modeSentry: String,              // 安静看店
        val modeCompanion: String,           // 陪伴
        val modeTutor: String,               // 家教
        val chatHint: String,                // 给原野发消息：配店铺、生成虚拟主播人设...
        val btnFile: String,                 // 文件/录音
        val btnPhoto: String,                // 拍图
        val btnVoiceChat: String,            // 语音聊
        val btnVoiceChatOn: String,          // 语音聊:开
        val btnSpeak: String,                // 说话
        val gentleRead: String,              // 柔和播报
        val btnTapTalk: String,              // 点一下开口说
        val btnType: String,                 // 打字
        val btnLoop: String,                 // 循环播报
        val btnStopLoop: String,             // 停止播报
        val btnTune: String,                 // 调优
        val welcomeMsg: String,              // 开场白欢迎词
        val welcomeAct1: String,             // 欢迎词行动建议1
        val welcomeAct2: String,             // 欢迎词行动建议2
        val bannerTitle: String,             // 前 20 分钟全功能免费畅玩
        val bannerBody: String,              // 横幅说明文字
        val bannerAction: String,            // 用语音聊 10 秒配店
        val stageIdleHint: String,          // 点下方气泡免打字直接问
        val quickChipsLive: List<String>,   // 直播模式快捷提问
        val quickChipsSentry: List<String>, // 看店模式快捷提问
        val quickChipsVtuber: List<String>, // 虚拟代播快捷话术
        val llmLangDirective: String// 系统级 LLM 语言守则指令
    )

    /**
     * 按语言代码取字典，未知代码回退简体中文
     */
    fun of(code: String): Strings = TABLE[code] ?: TABLE["zh"]!!

    /**
     * 语言代码映射为 Locale，未知代码回退 Locale.CHINA
     */
    fun toJavaLocale(code: String): Locale {
        // Spanish is built from a language and country pair because java.util.Locale has no
        // predefined constant for Spain, while every other case uses one. Matching is exact, so a
        // code in different case, such as "EN", takes the else branch and maps to Locale.CHINA.
        return when (code) {
            "en" -> Locale.US
            "zh" -> Locale.CHINA
            "ja" -> Locale.JAPAN
            "fr" -> Locale.FRANCE
            "es" -> Locale("es", "ES")
            "ko" -> Locale.KOREA
            else -> Locale.CHINA
        }
    }

    /**
     * 本地识别用户输入中的语种切换指令或中文输入，返回目标语言代码，无需切换时返回 null
     */
    fun detectImmediateLangSwitch(userInput: String, currentLang: String, manuallyLockedForeign: Boolean): String? {
        // Trimming first means leading or trailing spaces never affect either stage. The trimmed
        // text, not the lowercased copy, is what the script counting below examines.
        val clean = userInput.trim()
        // Blank or whitespace-only input never triggers a switch, whatever the current language or
        // lock state.
        if (clean.isEmpty()) return null
        // Lowercasing with Locale.ROOT makes English phrases such as "Switch To English" match
        // regardless of the device locale. Chinese, Japanese and Korean characters have no case
        // and pass through unchanged.
        val lowerInput = clean.lowercase(Locale.ROOT)

        // 1. 强指令优先级拦截 (Explicit Command Precedence)
        if (lowerInput.contains("改成中文") || lowerInput.contains("切回中文") || lowerInput.contains("切换中文") || lowerInput.contains("说中文") || lowerInput.contains("说汉语") || lowerInput.contains("用中文") || lowerInput.contains("用汉语") || lowerInput.contains("speak chinese") || lowerInput.contains("in chinese") || lowerInput.contains("switch to chinese") || lowerInput.contains("中国語に")) {
            // Command groups are tested in a fixed order, Chinese first, so input naming two
            // languages, such as "不要说英语，说中文", returns the first group that matches, here "zh". A
            // match returns its code even when it already equals currentLang, and
            // manuallyLockedForeign plays no part in this stage.
            return "zh"
        }
        // Phrases are plain substring tests with no word boundaries, so "请说英语吧" matches "说英语" and
        // yields "en".
        if (lowerInput.contains("改成英文") || lowerInput.contains("改成英语") || lowerInput.contains("切换英文") || lowerInput.contains("切换英语") || lowerInput.contains("说英文") || lowerInput.contains("说英语") || lowerInput.contains("switch to english") || lowerInput.contains("speak english") || lowerInput.contains("英語にして") || lowerInput.contains("en anglais")) {
            return "en"
        }
        // Japanese can be requested with Chinese, English or Japanese phrasing, and any single hit
        // returns "ja" before the French, Spanish and Korean groups are looked at.
        if (lowerInput.contains("改成日文") || lowerInput.contains("改成日语") || lowerInput.contains("切换日语") || lowerInput.contains("说日语") || lowerInput.contains("说日文") || lowerInput.contains("switch to japanese") || lowerInput.contains("speak japanese") || lowerInput.contains("日本語にして") || lowerInput.contains("日本語で話して")) {
            return "ja"
        }
        // The French triggers include phrases written in French. They are matched against the
        // lowercased text, so the accented letters must appear in the input exactly as written
        // here.
        if (lowerInput.contains("改成法语") || lowerInput.contains("改成法文") || lowerInput.contains("切换法语") || lowerInput.contains("说法语") || lowerInput.contains("switch to french") || lowerInput.contains("speak french") || lowerInput.contains("passe en français") || lowerInput.contains("parle français")) {
            return "fr"
        }
        // For example, "habla español" only matches when the ñ is present, because lowercasing
        // does not strip diacritics.
        if (lowerInput.contains("改成西班牙语") || lowerInput.contains("改成西语") || lowerInput.contains("switch to spanish") || lowerInput.contains("habla español") || lowerInput.contains("en español")) {
            return "es"
        }
        // Korean is the last explicit command. Input that misses all six groups is left to the
        // script check, which can only ever produce "zh".
        if (lowerInput.contains("改成韩语") || lowerInput.contains("改成韩文") || lowerInput.contains("switch to korean") || lowerInput.contains("한국어로")) {
            return "ko"
        }

        // 2. 原生 Unicode 文字集智能判定 (Unicode Script & Salient Word Detection)
        if (currentLang != "zh") {
            // Script detection runs only when the current language is not Chinese, because its
            // only possible result is "zh". Japanese or Korean text therefore never switches to ja
            // or ko here. This range covers the Hiragana and Katakana blocks, so any kana marks
            // the input as Japanese.
            val hasJp = clean.any { it in '\u3040'..'\u30FF' }
            // This is the Hangul Syllables block. A single Korean syllable is enough to block the
            // switch to Chinese.
            val hasKo = clean.any { it in '\uAC00'..'\uD7AF' }
            // A count of CJK Unified Ideographs, not a Boolean, so that one stray ideograph is not
            // taken as Chinese input.
            val hanCount = clean.count { it in '\u4E00'..'\u9FFF' }
            // This checks for common Chinese function words and verbs from a fixed set. It only
            // matters for telling Chinese apart from kanji-only Japanese while the user has locked
            // Japanese.
            val hasZhWord = clean.any { it in "你您我他她的了吗呢吧帮把给这那怎什谁哪咱们好在是要想让请店播说看配卖开换改" }

            // 手动锁定日语时，汉字需带中文常用字才切回中文
            if (!hasJp && !hasKo && hanCount >= 2 && !(manuallyLockedForeign && currentLang == "ja" && !hasZhWord)) {
                // The switch happens only for text with no kana, no Hangul and at least two
                // ideographs, unless Japanese is manually locked and no listed word appears. With
                // currentLang "en", "帮我看店" has four ideographs and no kana, so the result is "zh".
                // With currentLang "ja" and the lock on, "東京駅" has three ideographs but none of
                // the listed words, so null is returned. With the lock off, the same input returns
                // "zh".
                return "zh"
            }
        }
        // Null means keep the current language. It is also the result for Chinese text typed while
        // Chinese is already current, since only explicit commands are checked then.
        return null
    }

    /**
     * Keyed by the same codes as SUPPORTED_LANGS. The "zh" entry has to stay, because of() falls
     * back to it through a non-null assertion that would throw if it were absent. Strings has no
     * default values, so a new language must supply every field. Each trialFmt carries two %02d
     * slots, so String.format with 5 and 7 yields text ending in "05:07". The llmLangDirective
     * text is sent as-is as an instruction, so its wording in each language defines the model's
     * reply behaviour for that language.
     */
    private val TABLE: Map<String, Strings> = mapOf(
        // ── 1. 中文 (简体中文) ──
        "zh" to Strings(
            brand = "原野",
            shortLang = "中文",
            trialFmt = "免费试用 %02d:%02d",
            trialDone = "试用已满",
            memberVip = "正式会员",
            speakerOn = "外放",
            speakerMuted = "静音看字",
            presetsBtn = "选店型 ▾",
            statusIdle = "待机",
            statusSentry = "● 安静看店",
            statusLoop = "● 播报中",
            tabChat = "对话",
            tabStage = "数字人",
            tabAccount = "账号与设置",
            modeLive = "直播",
            modeVtuber = "虚拟代播",
            modeSentry = "安静看店",
            modeCompanion = "陪伴",
            modeTutor = "家教",
            chatHint = "给原野发消息：配店铺、生成虚拟主播人设，或传逐字稿/录音...",
            btnFile = "文件/录音",
            btnPhoto = "拍图",
            btnVoiceChat = "语音聊",
            btnVoiceChatOn = "语音聊:开",
            btnSpeak = "说话",
            gentleRead = "柔和播报",
            btnTapTalk = "点一下开口说",
            btnType = "打字",
            btnLoop = "循环播报",
            btnStopLoop = "停止播报",
            btnTune = "调优 ▾",
            welcomeMsg = "欢迎来到原野！我是您的全能数字人看店与虚拟主播代播合伙人。\n\n无论您是实体店老板想拍照建店、安静看店，还是虚拟/不露脸主播想上传逐字稿与录音自动代播，直接点下方按钮或发个文件给我，Agent 自动循环帮您一步配齐！",
            welcomeAct1 = "帮我生成不露脸主播人设与逐字稿",
            welcomeAct2 = "安静帮我看店，来人再说话",
            bannerTitle = "前 20 分钟全功能免费畅玩 · 支持多国语言与语音聊",
            bannerBody = "默认汉语，海外 IP 自动适配语种（随时说一句中文即可秒切回汉语）。切换声音复刻与云 GPU 请点数字人页「开口说」右侧上箭头。",
            bannerAction = "用语音聊 10 秒配店",
            stageIdleHint = "点下方气泡免打字直接问（录老板声纹后支持语音指令）",
            quickChipsLive = listOf("团购券怎么用？", "周末能用吗？", "门店在哪怎么走？"),
            quickChipsSentry = listOf("这个多少钱？", "怎么扫码付钱？", "今天有啥推荐？"),
            quickChipsVtuber = listOf("欢迎新进直播间的家人们", "讲个高能段子暖暖场", "介绍一下今天直播主题"),
            llmLangDirective = "【当前语言：简体中文】请全程使用地道亲切的简体中文回答与生成台本（除非用户明确要求翻译或切换其他语言）。"
        ),

        // ── 2. ENGLISH ──
        "en" to Strings(
            brand = "Yuanye",
            shortLang = "EN",
            trialFmt = "Free %02d:%02d",
            trialDone = "Trial Ended",
            memberVip = "Pro",
            speakerOn = "Audio",
            speakerMuted = "Captions",
            presetsBtn = "Templates ▾",
            statusIdle = "Ready",
            statusSentry = "● Sentry",
            statusLoop = "● Live",
            tabChat = "Chat",
            tabStage = "Avatar",
            tabAccount = "Account",
            modeLive = "Live",
            modeVtuber = "VTuber",
            modeSentry = "Sentry",
            modeCompanion = "Care",
            modeTutor = "Tutor",
            chatHint = "Message Yuanye: set up store, build VTuber persona, or upload script/audio...",
            btnFile = "File/Audio",
            btnPhoto = "Photo",
            btnVoiceChat = "Voice",
            btnVoiceChatOn = "Voice:On",
            btnSpeak = "Dictate",
            gentleRead = "Listen",
            btnTapTalk = "Tap to Speak",
            btnType = "Type",
            btnLoop = "Auto-Loop",
            btnStopLoop = "Stop",
            btnTune = "Tune ▾",
            welcomeMsg = "Welcome to Yuanye AI! I'm your Digital Human & Faceless VTuber Co-Pilot.\n\nUpload a menu photo, livestream script (.docx/.txt), or voice clip—my autonomous Agent loop will configure your persona and 24/7 stage in seconds! (Speak Chinese anytime to switch back instantly.)",
            welcomeAct1 = "Build a faceless VTuber persona & script",
            welcomeAct2 = "Enable quiet store counter sentry",
            bannerTitle = "First 20 Minutes Full-Feature Free Trial",
            bannerBody = "Upload menus, transcripts, or voice clips freely. Tap the arrow next to 'Tap to Speak' on the Avatar tab for voice cloning & Cloud RTX 4090 options.",
            bannerAction = "Quick Store Setup →",
            stageIdleHint = "Tap a quick bubble below or press Tap to Speak",
            quickChipsLive = listOf("What's today's special deal?", "Are you open on weekends?", "Where are you located?"),
            quickChipsSentry = listOf("How much is this?", "How do I pay?", "What do you recommend?"),
            quickChipsVtuber = listOf("Welcome everyone to the stream!", "Tell a fun story to warm up", "What's today's topic?"),
            llmLangDirective = "[Current Language: English] Respond naturally and enthusiastically in English (use $ currency for examples unless specified). If the user speaks Chinese or asks to switch language, include \"ui_lang\" in <LIVE_CONFIG_JSON> app_control."
        ),

        // ── 3. 日本語 ──
        "ja" to Strings(
            brand = "原野 AI",
            shortLang = "日本語",
            trialFmt = "無料 %02d:%02d",
            trialDone = "体験終了",
            memberVip = "会員",
            speakerOn = "音声ON",
            speakerMuted = "字幕のみ",
            presetsBtn = "業種テンプレ ▾",
            statusIdle = "待機中",
            statusSentry = "● 来店検知",
            statusLoop = "● 配信中",
            tabChat = "チャット",
            tabStage = "アバター",
            tabAccount = "設定・登録",
            modeLive = "配信",
            modeVtuber = "VTuber代打",
            modeSentry = "無人接客",
            modeCompanion = "癒やし",
            modeTutor = "英会話",
            chatHint = "店舗情報・VTuberキャラ作成・台本や録音ファイルの取込...",
            btnFile = "台本/録音",
            btnPhoto = "写真",
            btnVoiceChat = "通話設定",
            btnVoiceChatOn = "通話:ON",
            btnSpeak = "音声入力",
            gentleRead = "優しく再生",
            btnTapTalk = "タップして話す",
            btnType = "文字",
            btnLoop = "自動配信",
            btnStopLoop = "停止",
            btnTune = "調整 ▾",
            welcomeMsg = "原野 AI へようこそ！店舗接客＆顔出しなしVTuber自動配信パートナーです。\n\nメニュー写真や配信台本(.docx/.txt)、音声録音を送るだけで、自律型AIエージェントがキャラ設定と配信枠を自動構築します！（中国語で話しかけると即座に中国語へ切り替わります）",
            welcomeAct1 = "顔出しなしVTuberのキャラと台本を作成",
            welcomeAct2 = "静かな店舗受付モードをオンにする",
            bannerTitle = "初回20分間・全機能無料トライアル実施中",
            bannerBody = "台本や録音データの取込も無料！ボイスクローンやクラウドGPU切替はアバター画面「タップして話す ▲」から選べます。",
            bannerAction = "10秒で店舗・配信設定 →",
            stageIdleHint = "下の吹き出しをタップするか音声ボタンで話しかけてください",
            quickChipsLive = listOf("今日のおすすめセットは？", "週末も使えますか？", "お店の場所はどこ？"),
            quickChipsSentry = listOf("これいくらですか？", "支払い方法は？", "人気メニューを教えて"),
            quickChipsVtuber = listOf("初見さんいらっしゃい！", "面白い雑談ネタを話して", "今日の配信テーマは？"),
            llmLangDirective = "【現在の言語：日本語】自然で親しみやすい日本語（店舗接客は丁寧語、VTuberは配信者らしい生き生きとした口調）で応答してください。"
        ),

        // ── 4. FRANÇAIS ──
        "fr" to Strings(
            brand = "Yuanye",
            shortLang = "FR",
            trialFmt = "Essai %02d:%02d",
            trialDone = "Essai Fini",
            memberVip = "VIP",
            speakerOn = "Son ON",
            speakerMuted = "Sous-titres",
            presetsBtn = "Modèles ▾",
            statusIdle = "Prêt",
            statusSentry = "● Accueil",
            statusLoop = "● En direct",
            tabChat = "Discussion",
            tabStage = "Avatar",
            tabAccount = "Compte",
            modeLive = "Live",
            modeVtuber = "VTuber",
            modeSentry = "Boutique",
            modeCompanion = "Écoute",
            modeTutor = "Langues",
            chatHint = "Configurer boutique, créer un VTuber ou importer script/audio...",
            btnFile = "Fichier/Audio",
            btnPhoto = "Photo",
            btnVoiceChat = "Vocal",
            btnVoiceChatOn = "Vocal:ON",
            btnSpeak = "Parler",
            gentleRead = "Écouter",
            btnTapTalk = "Appuyer pour parler",
            btnType = "Écrire",
            btnLoop = "Boucle",
            btnStopLoop = "Arrêter",
            btnTune = "Options ▾",
            welcomeMsg = "Bienvenue sur Yuanye AI ! Votre copilote Avatar IA, accueil boutique et streamer sans visage.\n\nImportez une photo de menu, un script ou un audio : notre Agent IA configure tout automatiquement ! (Parlez chinois à tout moment pour rebasculer en chinois.)",
            welcomeAct1 = "Créer un persona VTuber sans visage & script",
            welcomeAct2 = "Activer l'accueil boutique silencieux",
            bannerTitle = "20 Premières Minutes 100% Gratuites",
            bannerBody = "Clonage vocal Fish Audio / CosyVoice et GPU Cloud RTX 4090 disponibles via la flèche à droite de « Appuyer pour parler ».",
            bannerAction = "Configuration rapide →",
            stageIdleHint = "Touchez une bulle ci-dessous ou appuyez pour parler",
            quickChipsLive = listOf("Quelle est l'offre du jour ?", "Ouvert le week-end ?", "Où êtes-vous situés ?"),
            quickChipsSentry = listOf("Quel est le prix ?", "Comment payer ?", "Que recommandez-vous ?"),
            quickChipsVtuber = listOf("Bienvenue à tous sur le live !", "Raconte une anecdote sympa", "Quel est le sujet du soir ?"),
            llmLangDirective = "[Langue actuelle : Français] Répondez dans un français naturel, chaleureux et dynamique (prix en € par défaut)."
        ),

        // ── 5. ESPAÑOL ──
        "es" to Strings(
            brand = "Yuanye",
            shortLang = "ES",
            trialFmt = "Gratis %02d:%02d",
            trialDone = "Fin Prueba",
            memberVip = "VIP",
            speakerOn = "Audio",
            speakerMuted = "Subtítulos",
            presetsBtn = "Plantillas ▾",
            statusIdle = "Listo",
            statusSentry = "● Tienda",
            statusLoop = "● En Vivo",
            tabChat = "Chat",
            tabStage = "Avatar",
            tabAccount = "Cuenta",
            modeLive = "En Vivo",
            modeVtuber = "VTuber",
            modeSentry = "Tienda",
            modeCompanion = "Compañía",
            modeTutor = "Idiomas",
            chatHint = "Configura tu tienda, crea un VTuber o sube guion/audio...",
            btnFile = "Archivo/Voz",
            btnPhoto = "Foto",
            btnVoiceChat = "Voz",
            btnVoiceChatOn = "Voz:ON",
            btnSpeak = "Hablar",
            gentleRead = "Escuchar",
            btnTapTalk = "Toca para hablar",
            btnType = "Texto",
            btnLoop = "Auto-Live",
            btnStopLoop = "Parar",
            btnTune = "Ajustes ▾",
            welcomeMsg = "¡Bienvenido a Yuanye AI! Tu asistente de ventas en vivo, recepción de tienda y VTuber sin rostro.\n\nSube tu menú, guion o grabación de voz y mi Agente IA lo dejará listo en segundos.",
            welcomeAct1 = "Crear personaje VTuber sin rostro y guion",
            welcomeAct2 = "Activar recepción silenciosa en tienda",
            bannerTitle = "Primeros 20 Minutos Totalmente Gratis",
            bannerBody = "Clonación de voz y GPU RTX 4090 disponibles en la flecha junto a «Toca para hablar».",
            bannerAction = "Configurar en 10s →",
            stageIdleHint = "Toca una burbuja abajo o presiona para hablar",
            quickChipsLive = listOf("¿Cuál es la promo de hoy?", "¿Abren fines de semana?", "¿Dónde están ubicados?"),
            quickChipsSentry = listOf("¿Cuánto cuesta esto?", "¿Cómo puedo pagar?", "¿Qué me recomiendas?"),
            quickChipsVtuber = listOf("¡Bienvenidos todos al directo!", "Cuenta algo divertido", "¿De qué hablamos hoy?"),
            llmLangDirective = "[Idioma actual: Español] Responde en español natural, cercano y entusiasta."
        ),

        // ── 6. 한국어 ──
        "ko" to Strings(
            brand = "원예 AI",
            shortLang = "KR",
            trialFmt = "무료 %02d:%02d",
            trialDone = "체험종료",
            memberVip = "멤버십",
            speakerOn = "음성ON",
            speakerMuted = "자막모드",
            presetsBtn = "업종템플릿 ▾",
            statusIdle = "대기중",
            statusSentry = "● 무인안내",
            statusLoop = "● 방송중",
            tabChat = "대화",
            tabStage = "아바타",
            tabAccount = "계정/설정",
            modeLive = "라이브",
            modeVtuber = "버튜버",
            modeSentry = "매장안내",
            modeCompanion = "동반자",
            modeTutor = "회화튜터",
            chatHint = "매장 세팅, 노페이스 버튜버 캐릭터 생성, 대본/녹음 업로드...",
            btnFile = "대본/녹음",
            btnPhoto = "사진",
            btnVoiceChat = "음성대화",
            btnVoiceChatOn = "음성:켜짐",
            btnSpeak = "말하기",
            gentleRead = "부드럽게 듣기",
            btnTapTalk = "눌러서 말하기",
            btnType = "입력",
            btnLoop = "자동방송",
            btnStopLoop = "중지",
            btnTune = "조정 ▾",
            welcomeMsg = "원예 AI에 오신 것을 환영합니다! 매장 무인 응대 및 노페이스 버튜버 대리 방송 파트너입니다.\n\n메뉴판 사진이나 방송 대본, 본인 녹음을 올려주시면 AI 에이전트가 즉시 세팅해 드립니다!",
            welcomeAct1 = "노페이스 버튜버 캐릭터와 대본 만들기",
            welcomeAct2 = "조용한 매장 손님맞이 모드 켜기",
            bannerTitle = "첫 20분 전 기능 0원 무료 체험",
            bannerBody = "보이스 클로닝과 클라우드 GPU 옵션은 아바타 탭 하단 화살표 버튼에서 선택할 수 있습니다.",
            bannerAction = "10초 빠른 세팅 →",
            stageIdleHint = "아래 말풍선을 누르거나 말하기 버튼을 눌러보세요",
            quickChipsLive = listOf("오늘 대표 할인 메뉴는?", "주말에도 사용 가능한가요?", "매장 위치가 어디인가요?"),
            quickChipsSentry = listOf("이거 얼마인가요?", "결제는 어떻게 하나요?", "인기 메뉴 추천해 주세요"),
            quickChipsVtuber = listOf("새로 오신 분들 환영합니다!", "재미있는 토크 주제 들려줘", "오늘 방송 주제가 뭐야?"),
            llmLangDirective = "[현재 언어: 한국어] 자연스럽고 친근한 한국어로 응답하세요."
        )
    )
}
