/*
 * Records one utterance from the microphone on a single background thread and hands the result to
 * the caller on the main thread as a 16 kHz mono 16-bit WAV file. Audio is read in 30 ms frames,
 * and frames before the first loud one are discarded. Recording ends after enough trailing quiet,
 * at maxDurationMs, or when stopEarly() clears isRecording. isRecording is shared between the
 * calling thread and the worker: it blocks overlapping calls, and it is cleared on each error path
 * and after the loop unless a newer recording has begun, before onWavReady is posted.
 */
package com.solnefen.digitalhuman.core

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 极简 VAD（首波能量 + 尾部静音截止），输出 16kHz mono PCM16 WAV。
 */
class CompactVadRecorder(
    private val context: Context,
) {
    /**
     * A single worker thread serializes recordings.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var isRecording: Boolean = false
        private set

    /** Counts the recordings started; a worker whose number is no longer the latest stops. */
    @Volatile
    private var latestRecording = 0

    /**
     * A call made while already recording returns immediately, and its onWavReady is never
     * invoked. The callback gets either a file with a null hint or a null file with a readable
     * hint.
     */
    fun recordCompactSpeech(
        maxDurationMs: Int = 9000,
        onWavReady: (wavFile: File?, errorHint: String?) -> Unit,
    ) {
        if (isRecording) return
        isRecording = true
        val recording = ++latestRecording
        executor.execute {
            val minSize = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minSize <= 0) {
                isRecording = false
                mainHandler.post { onWavReady(null, "设备不支持录音") }
                return@execute
            }

            val recorder = try {
                // The recording buffer is at least twice the minimum size and at least 8192 bytes.
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    max(minSize * 2, 8192),
                )
            } catch (e: Exception) {
                isRecording = false
                mainHandler.post { onWavReady(null, e.message ?: "录音失败") }
                return@execute
            }

            try {
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    isRecording = false
                    mainHandler.post { onWavReady(null, "麦克风初始化失败") }
                    return@execute
                }

                recorder.startRecording()
                // At 16000 Hz, 480 samples make one 30 ms frame, matching maxFrames =
                // maxDurationMs / 30; the default 9000 ms gives 300 frames.
                val buf = ShortArray(480)
                val pcm = ArrayList<Short>(64000)
                val maxFrames = maxDurationMs / 30
                var speechStarted = false
                var quietRun = 0
                // A frame counts as speech when its RMS amplitude exceeds 210 on the 16-bit sample
                // scale.
                val rmsSpeak = 210.0
                // After speech starts, the first 12 quiet frames (360 ms) are kept as a tail, and
                // 36 consecutive quiet frames (about 1080 ms) end the recording. Any loud frame
                // resets the count.
                val quietRelease = 12
                var frameCount = 0

                while (isRecording && recording == latestRecording && frameCount < maxFrames) {
                    val read = recorder.read(buf, 0, buf.size)
                    // A read error or an empty read ends the loop, and whatever was collected is
                    // still evaluated.
                    if (read <= 0) break
                    frameCount++
                    var sq = 0.0
                    for (i in 0 until read) {
                        val v = buf[i].toDouble()
                        sq += v * v
                    }
                    val rms = sqrt(sq / read)
                    if (rms > rmsSpeak) {
                        speechStarted = true
                        quietRun = 0
                        for (i in 0 until read) pcm.add(buf[i])
                    } else if (speechStarted) {
                        quietRun++
                        if (quietRun <= quietRelease) {
                            for (i in 0 until read) pcm.add(buf[i])
                        }
                        if (quietRun >= quietRelease * 3) break
                    }
                }

                recorder.stop()
                if (recording == latestRecording) isRecording = false

                // Fewer than 2400 samples, which is 150 ms at 16 kHz, is treated as no speech.
                if (pcm.size < 2400) {
                    mainHandler.post { onWavReady(null, "未检测到清晰人声，请靠近手机再说一次") }
                    return@execute
                }

                // Each recording writes the same cache file, replacing the previous one.
                val wav = File(context.cacheDir, "vad_compact_speech.wav")
                writeWav16kMono(wav, pcm)
                mainHandler.post { onWavReady(wav, null) }
            } catch (e: Exception) {
                isRecording = false
                mainHandler.post { onWavReady(null, e.message ?: "录音失败") }
            } finally {
                try {
                    recorder.release()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * This only clears the flag. The worker sees it, or a newer recording, before its next read,
     * stops, and still delivers the audio collected so far if there is enough of it.
     */
    fun stopEarly() {
        isRecording = false
    }

    /**
     * Writes a standard 44-byte RIFF/WAVE header, then the samples. RandomAccessFile writes
     * big-endian, so each header number is byte-reversed into the little-endian order WAV uses.
     * For example, 2400 samples give a dataLen of 4800 and a RIFF size of 4836.
     */
    private fun writeWav16kMono(outFile: File, pcm: List<Short>) {
        val byteRate = 16000 * 2
        val dataLen = pcm.size * 2
        RandomAccessFile(outFile, "rw").use { raf ->
            raf.setLength(0)
            raf.writeBytes("RIFF")
            raf.writeInt(Integer.reverseBytes(36 + dataLen))
            raf.writeBytes("WAVEfmt ")
            raf.writeInt(Integer.reverseBytes(16))
            // The header fields are format tag 1 (PCM), 1 channel, 16000 Hz, 32000 bytes/s, block
            // align 2 and 16 bits per sample.
            raf.writeShort(java.lang.Short.reverseBytes(1.toShort()).toInt())
            raf.writeShort(java.lang.Short.reverseBytes(1.toShort()).toInt())
            raf.writeInt(Integer.reverseBytes(16000))
            raf.writeInt(Integer.reverseBytes(byteRate))
            raf.writeShort(java.lang.Short.reverseBytes(2.toShort()).toInt())
            raf.writeShort(java.lang.Short.reverseBytes(16.toShort()).toInt())
            raf.writeBytes("data")
            raf.writeInt(Integer.reverseBytes(dataLen))
            val bytes = ByteArray(dataLen)
            var bi = 0
            for (s in pcm) {
                // Samples are stored low byte first, as WAV PCM16 requires.
                bytes[bi++] = (s.toInt() and 0xFF).toByte()
                bytes[bi++] = (s.toInt() shr 8 and 0xFF).toByte()
            }
            raf.write(bytes)
        }
    }
}
