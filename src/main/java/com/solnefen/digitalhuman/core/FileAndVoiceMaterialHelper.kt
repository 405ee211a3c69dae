/*
 * Turns a user-picked content Uri into an UploadedMaterial. parseUri first resolves the display
 * name and MIME type. Audio is copied into app-private storage and described by a badge.
 * Everything else is read as text, cleaned of subtitle numbering and timing lines, capped at 12000
 * characters and split into broadcast lines. Each helper opens its own stream from the
 * ContentResolver, so the Uri must stay readable for the whole call.
 */
package com.solnefen.digitalhuman.core

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * 统一读取用户上传的素材（通过 ContentResolver 取回名字、类型、扩展名后分流）：
 *  · 音频文件 mp3/wav/m4a/ogg/aac（或 audio/ 类型）复制到 streamer_voice_clips 目录，作为主播原声录音。
 *  · docx 从 word/document.xml 剥离标签取正文；其他文件按纯文本读取（UTF-8，乱码过多时回退 GBK）。
 *  · srt / vtt 或文件名含「逐字稿」「话术」「台本」「稿」的视为直播逐字稿，其余视为文档。
 */
object FileAndVoiceMaterialHelper {

    /**
     * kind is "audio", "script" or "document" as set in parseUri; savedAudioPath is filled only
     * for audio, parsedScriptLines only for text.
     */
    data class UploadedMaterial(
        val displayName: String,
        val kind: String,
        val summaryBadge: String,
        val extractedText: String,
        val savedAudioPath: String? = null,
        /**
         * 文本切成的直播台词短句（见 splitIntoBroadcastLines）；音频素材为空列表。
         */
        val parsedScriptLines: List<String> = emptyList()
    )

    fun resolveDisplayName(context: Context, uri: Uri): String {
        var display = "uploaded_file"
        try {
            // use accepts a null cursor, and any query failure, such as a revoked permission,
            // returns the fallback name instead of throwing.
            context.contentResolver.query(uri, null, null, null, null).use { csr ->
                if (csr != null && csr.moveToFirst()) {
                    val idx = csr.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) csr.getString(idx)?.trim()?.takeIf { it.isNotBlank() }?.let { display = it }
                }
            }
        } catch (e: Exception) {
            return "uploaded_file"
        }
        return display
    }

    fun parseUri(context: Context, uri: Uri): UploadedMaterial {
        val name = resolveDisplayName(context, uri)
        val lowerName = name.lowercase(Locale.ROOT)
        val mime = context.contentResolver.getType(uri).orEmpty().lowercase(Locale.ROOT)
        val isAudio = mime.startsWith("audio/") || lowerName.endsWith(".mp3") || lowerName.endsWith(".wav") ||
            lowerName.endsWith(".m4a") || lowerName.endsWith(".ogg") || lowerName.endsWith(".aac")
        if (isAudio) {
            val dir = File(context.filesDir, "streamer_voice_clips")
            dir.mkdirs()
            // Without a dot the extension defaults to mp3, and longer extensions are cut to four
            // letters; for example, "voice.opusx" is saved as ".opus".
            val safeExt = lowerName.substringAfterLast('.', "mp3").take(4)
            val out = File(dir, "clip_${System.currentTimeMillis()}.$safeExt")
            // A null stream makes error throw IllegalStateException out of parseUri.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            } ?: error("无法读取音频文件")
            // The size is rounded down and floored at 1, so both a 500-byte clip and a 2047-byte
            // clip report 1KB.
            val sizeKb = (out.length() / 1024L).coerceAtLeast(1L)
            return UploadedMaterial(
                displayName = name,
                kind = "audio",
                summaryBadge = "已载入主播原声录音：$name (${sizeKb}KB)",
                extractedText = "[用户上传了一段主播原声录音文件：$name，大小 ${sizeKb}KB，已存入本地代播原声池与音色复刻参考样本]",
                savedAudioPath = out.absolutePath
            )
        }
        val isDocxByMime = mime.contains("wordprocessingml")
        val rawText = when {
            lowerName.endsWith(".docx") || isDocxByMime -> extractDocxText(context, uri)
            else -> readPlainTextSmart(context, uri)
        }
        // 去掉空行、字幕序号行和时间轴行
        val cleaned = rawText
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .lines()
            .map { it.trim() }
            .filterNot { it.isBlank() || it.matches(Regex("^\\d+$")) || it.contains("-->") }
            .joinToString(separator = "\n")
            .take(12000)
        // Either the extension or a keyword in the name marks a script, so "产品稿.txt" counts as
        // one.
        val isSubtitle = lowerName.endsWith(".srt") || lowerName.endsWith(".vtt") ||
            name.contains("逐字稿") || name.contains("话术") || name.contains("台本") || name.contains("稿")
        val parsedLines = splitIntoBroadcastLines(cleaned)
        val kind = if (isSubtitle) "script" else "document"
        // The character count is taken after the 12000 cap, so it never exceeds 12000.
        val badge = "已附加" + (if (isSubtitle) "直播逐字稿" else "文档") + "：$name (${cleaned.length}字)"
        // Empty text still yields a script or document entry; only extractedText is replaced, and
        // parsedScriptLines stays empty.
        val digest = cleaned.ifBlank { "[文件 $name 内容为空或为纯图片扫描件，建议直接用拍照识别上传]" }
        return UploadedMaterial(
            displayName = name,
            kind = kind,
            summaryBadge = badge,
            extractedText = digest,
            savedAudioPath = null,
            parsedScriptLines = parsedLines
        )
    }

    /**
     * 轻量 DOCX 清洗：以 java.util.zip 读取 word/document.xml，段落结束和换行标签转为换行，
     * 再用正则 <[^>]+> 剥离所有标签，并还原常见的 XML 实体，保留正文纯文本。
     */
    private fun extractDocxText(context: Context, uri: Uri): String {
        val sb = StringBuilder()
        context.contentResolver.openInputStream(uri)?.use { raw ->
            ZipInputStream(raw).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // Only the first word/document.xml entry is read before the loop breaks; an
                    // archive without it yields an empty string.
                    if (entry.name == "word/document.xml") {
                        val xmlBody = String(zip.readBytes(), Charsets.UTF_8)
                        // Paragraph ends become newlines before the tags are stripped, so
                        // paragraphs reach the cleaning step as separate lines.
                        val withBreaks = xmlBody.replace("</w:p>", "\n").replace("<w:br/>", "\n")
                        // &amp; goes last, so that an escaped "&amp;lt;" stays "&lt;".
                        val pure = withBreaks.replace(Regex("<[^>]+>"), "")
                            .replace("&lt;", "<").replace("&gt;", ">")
                            .replace("&quot;", "\"").replace("&amp;", "&")
                        sb.append(pure)
                        break
                    }
                    entry = zip.nextEntry
                }
            }
        }
        return sb.toString()
    }

    /**
     * 读取约 256KB 以内的文本，按 UTF-8 解码；替换字符超过 8 个时改按 GBK 解码。
     */
    private fun readPlainTextSmart(context: Context, uri: Uri): String {
        val buffer = ByteArrayOutputStream()
        context.contentResolver.openInputStream(uri)?.use { input ->
            val chunk = ByteArray(8192)
            var total = 0
            var readCount = input.read(chunk)
            // The limit is checked before each write, so 32 full 8192-byte chunks end the read at
            // 262144 bytes; the cut can land inside a multi-byte character.
            while (readCount > 0 && total < 256 * 1024) {
                buffer.write(chunk, 0, readCount)
                total += readCount
                readCount = input.read(chunk)
            }
        }
        val bytes = buffer.toByteArray()
        val utf8 = bytes.toString(Charsets.UTF_8)
        val looksBroken = utf8.count { it == '\uFFFD' } > 8
        if (!looksBroken) return utf8
        // If the GBK charset is unavailable, the UTF-8 text is kept.
        return runCatching { String(bytes, charset("GBK")) }.getOrDefault(utf8)
    }

    /**
     * 把文本按句号 / 问号 / 叹号 / 分号 / 换行切句，丢弃不足 6 字的短句，
     * 相邻短句用逗号合并到不超过 62 字，过长的单句截到 90 字，最多返回 24 段。
     */
    fun splitIntoBroadcastLines(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        // A run of delimiters counts as one split, and fragments shorter than 6 characters, such
        // as "好的", are discarded.
        val raw = text.split(Regex("[\\n。！？!?；;]+"))
            .map { it.trim() }
            .filter { it.length >= 6 }
        val buffer = StringBuilder()
        for (chunk in raw) {
            // The 62-character limit ignores the added commas, so two 30-character chunks merge
            // into one 61-character line. A chunk that does not fit is emitted on its own rather
            // than starting a new buffer.
            if (buffer.length + chunk.length <= 62) {
                if (buffer.isNotEmpty()) buffer.append("，")
                buffer.append(chunk)
            } else {
                if (buffer.isNotEmpty()) { out.add(buffer.toString() + "。"); buffer.setLength(0) }
                if (out.size < 24) out.add(chunk.take(90) + "。")
            }
            // The else branch may flush the buffer and add the chunk in one step, so the chunk is
            // added only while there is room; the cap then ends the loop.
            if (out.size >= 24) break
        }
        if (buffer.isNotEmpty() && out.size < 24) out.add(buffer.toString() + "。")
        return out
    }
}
