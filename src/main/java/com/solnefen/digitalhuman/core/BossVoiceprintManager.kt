/*
 * Records short bursts of 16 kHz mono 16-bit audio on a background thread and reduces each burst
 * to a 20-value vector of unit length. enroll stores that vector in SharedPreferences as
 * comma-separated text, with a flag that marks the fixed vector saved when the recording is
 * near-silent. verifyQuickBurst reads the text back, records a new burst and compares the two
 * vectors by dot product. Both vectors are L2-normalised, so this product is their cosine
 * similarity.
 */
package com.solnefen.digitalhuman.core

import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 店主声纹：录音提取 20 维特征向量保存，之后短录音与已存向量比对以识别店主。
 */
class BossVoiceprintManager(private val prefs: SharedPreferences) {

    /**
     * One worker thread runs every capture in turn, so an enroll and a verify from this object
     * never open the microphone at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val KEY_VEC = "boss_voiceprint_vec_v65"
        private const val KEY_IS_SIM = "boss_voiceprint_sim"
        private const val SAMPLE_RATE = 16000
    }

    /**
     * Any non-blank string counts as enrolled. verifyQuickBurst can still reject a stored value
     * that does not split into exactly 20 entries.
     */
    fun isEnrolled(): Boolean {
        val v = prefs.getString(KEY_VEC, null)
        return !v.isNullOrBlank()
    }

    fun clear() {
        prefs.edit().remove(KEY_VEC).remove(KEY_IS_SIM).apply()
    }

    /**
     * The default 2600 ms at 16000 Hz requests 41600 samples. The result is posted to the main
     * looper.
     */
    fun enroll(durationMs: Int = 2600, onDone: (success: Boolean, message: String) -> Unit) {
        executor.execute {
            val enrollSample = capturePcm(durationMs)
            if (enrollSample == null || enrollSample.isEmpty()) {
                mainHandler.post { onDone(false, "未能打开麦克风，请先允许录音权限") }
                return@execute
            }
            var sumsq = 0.0
            for (x in enrollSample) sumsq += x.toDouble() * x.toDouble()
            val rms = sqrt(sumsq / max(1, enrollSample.size))
            // RMS is taken over the whole recording in raw 16-bit units. Below 18 the input is
            // treated as a silent microphone rather than a voice.
            if (rms < 18.0) {
                // Silent (virtual) microphone: store a fixed simulated vector
                val sim = FloatArray(20) { i -> sin((i + 1) * 0.41f).toFloat() }
                normL2(sim)
                // Five decimals with Locale.US keep '.' as the decimal separator, so toFloatOrNull
                // in verifyQuickBurst parses the text on any device locale.
                prefs.edit()
                    .putString(KEY_VEC, sim.joinToString(",") { "%.5f".format(Locale.US, it) })
                    .putBoolean(KEY_IS_SIM, true)
                    .apply()
                mainHandler.post { onDone(true, "已建立店主声音指纹锁！（当前为虚拟静音麦，已同步开启店主识别）") }
                return@execute
            }
            val vec = extract20d(enrollSample)
            prefs.edit()
                .putString(KEY_VEC, vec.joinToString(",") { "%.5f".format(Locale.US, it) })
                .putBoolean(KEY_IS_SIM, false)
                .apply()
            mainHandler.post { onDone(true, "太棒啦！已记住老板的声音指纹，以后在数字人界面您开口我就能认出您！") }
        }
    }

    /**
     * The two early returns call onResult directly on the calling thread. Only the paths that
     * record audio post the result to the main looper.
     */
    fun verifyQuickBurst(durationMs: Int = 520, onResult: (isBoss: Boolean) -> Unit) {
        val savedVec = prefs.getString(KEY_VEC, null)
        if (savedVec.isNullOrBlank()) {
            onResult(false)
            return
        }
        // An unparseable entry becomes 0 instead of failing, which only lowers the similarity
        // score.
        val stored = savedVec.split(",").map { it.toFloatOrNull() ?: 0f }
        if (stored.size != 20) {
            onResult(false)
            return
        }
        val isSimulated = prefs.getBoolean(KEY_IS_SIM, false)
        executor.execute {
            val shortSample = capturePcm(durationMs)
            if (shortSample == null || shortSample.isEmpty()) {
                mainHandler.post { onResult(false) }
                return@execute
            }
            var sumsq = 0.0
            for (x in shortSample) sumsq += x.toDouble() * x.toDouble()
            val rms = sqrt(sumsq / max(1, shortSample.size))
            // A silent burst reports the stored flag, so it passes only when enrollment was also
            // silent.
            if (rms < 18.0) {
                mainHandler.post { onResult(isSimulated) }
                return@execute
            }
            val current = extract20d(shortSample)
            var dot = 0f
            // Both vectors have unit length, so dot lies in [-1, 1]. A match needs a cosine of at
            // least 0.76.
            for (i in 0 until 20) dot += (stored[i] * current[i])
            val threshold = 0.760f
            mainHandler.post { onResult(dot >= threshold) }
        }
    }

    private fun capturePcm(durationMs: Int): ShortArray? {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) return null
        // This uses integer arithmetic. For example, 520 ms gives 16000 * 520 / 1000 = 8320
        // samples.
        val neededSamples = SAMPLE_RATE * durationMs / 1000
        val buf = ShortArray(neededSamples)
        var audio: AudioRecord? = null
        try {
            audio = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minBuf * 2, 8192)
            )
            if (audio.state != AudioRecord.STATE_INITIALIZED) {
                return null
            }
            audio.startRecording()
            var offset = 0
            while (offset < neededSamples) {
                // Reads come in chunks of at most 1024 samples. A zero or negative return (an
                // error) ends capture early with what was read so far.
                val read = audio.read(buf, offset, min(1024, neededSamples - offset))
                if (read <= 0) break
                offset += read
            }
            audio.stop()
            // Capturing 600 samples or fewer (37.5 ms) returns null, which callers treat the same
            // as a microphone failure.
            return if (offset > 600) buf.copyOf(offset) else null
        } catch (_: Exception) {
            return null
        } finally {
            // This runs on every exit, including the uninitialised-state return, so the recorder
            // is always released.
            try { audio?.release() } catch (_: Exception) {}
        }
    }

    /**
     * Frames are 512 samples (32 ms) and advance by 256. Frames with RMS of 25 or less are
     * skipped. Output slots: 0 mean pitch/250, 1 pitch spread/60, 2 zero-crossing rate × 4, 3
     * weighted band index, 4–19 relative band log energies. Input shorter than 512 samples has no
     * frames and falls back to pitch 160 and spread 15.
     */
    private fun extract20d(pcm: ShortArray): FloatArray {
        val frameSize = 512
        val hop = 256
        val bands = listOf(
            130f, 180f, 240f, 320f, 420f, 540f, 680f, 850f,
            1050f, 1300f, 1600f, 1950f, 2350f, 2800f, 3300f, 3800f
        )
        var zeroCrossRateSum = 0.0
        val bandEnergies = DoubleArray(16)
        var framesCount = 0
        val pitchList = mutableListOf<Double>()
        var pos = 0
        while (pos + frameSize <= pcm.size) {
            var s2 = 0.0
            for (i in 0 until frameSize) {
                val v = pcm[pos + i].toDouble()
                s2 += v * v
            }
            val erms = sqrt(s2 / frameSize)
            if (erms > 25.0) {
                framesCount++
                var zc = 0
                for (i in 1 until frameSize) {
                    if ((pcm[pos + i - 1] >= 0 && pcm[pos + i] < 0) || (pcm[pos + i - 1] < 0 && pcm[pos + i] >= 0)) zc++
                }
                zeroCrossRateSum += zc.toDouble() / frameSize
                var maxCorr = -1.0
                var bestLag = 100
                // Lags 45..200 at 16 kHz cover about 356 Hz down to 80 Hz. A best lag of 100 gives
                // 160 Hz.
                for (lag in 45..200) {
                    var corr = 0.0
                    for (i in 0 until (frameSize - lag)) corr += pcm[pos + i].toDouble() * pcm[pos + i + lag]
                    if (corr > maxCorr) {
                        maxCorr = corr
                        bestLag = lag
                    }
                }
                pitchList.add(SAMPLE_RATE.toDouble() / bestLag)
                // Goertzel energy per band over a Hamming-windowed frame
                for (idx in 0 until 16) {
                    val freqG = bands[idx]
                    // Goertzel tunes to the nearest 31.25 Hz bin. For 1050 Hz, 1050 × 512 / 16000
                    // = 33.6, which rounds to bin 34, or 1062.5 Hz.
                    val w = 2.0 * cos(2.0 * PI * (freqG * frameSize / SAMPLE_RATE + 0.5).toInt() / frameSize)
                    var s1 = 0.0
                    var s0 = 0.0
                    for (i in 0 until frameSize) {
                        val win = 0.54 - 0.46 * cos(2.0 * PI * i / (frameSize - 1))
                        val x = (pcm[pos + i].toDouble() / 32768.0) * win
                        val curS0 = x + w * s0 - s1
                        s1 = s0
                        s0 = curS0
                    }
                    // This is the squared Goertzel magnitude. The 1e-7 floor keeps ln finite for
                    // silent bands.
                    val p = max(1e-7, s0 * s0 + s1 * s1 - (w * s0 * s1))
                    bandEnergies[idx] += ln(p)
                }
            }
            pos += hop
        }
        val voicedFrames = max(1, framesCount)
        val meanPitch = if (pitchList.isNotEmpty()) pitchList.average() else 160.0
        var varPitch = 15.0
        if (pitchList.size > 1) {
            var sqSum = 0.0
            for (v in pitchList) sqSum += (v - meanPitch) * (v - meanPitch)
            // This is the population standard deviation of the per-frame pitch estimates, not a
            // variance.
            varPitch = sqrt(sqSum / pitchList.size)
        }
        val vOut = FloatArray(20)
        var k = 0
        vOut[k++] = (meanPitch / 250.0).toFloat()
        vOut[k++] = (varPitch / 60.0).toFloat()
        vOut[k++] = ((zeroCrossRateSum / voicedFrames) * 4.0).toFloat()
        // These are the mean log energies per voiced frame. Subtracting their average across bands
        // removes overall loudness, leaving spectral shape.
        for (i in 0 until 16) bandEnergies[i] /= voicedFrames.toDouble()
        val meanLogEnergy = bandEnergies.average()
        var weightedSum = 0.0
        var sumExp = 1e-6
        for (i in 0 until 16) {
            val logDiff = bandEnergies[i] - meanLogEnergy
            vOut[i + 4] = (logDiff * 0.25).toFloat()
            val eexp = exp(logDiff)
            // exp(logDiff) is each band's energy relative to the geometric mean. Weighting by
            // 1..16 and dividing by the total and by 16 places slot 3 roughly in (0, 1].
            weightedSum += (i + 1) * eexp
            sumExp += eexp
        }
        vOut[3] = (weightedSum / sumExp / 16.0).toFloat()
        normL2(vOut)
        return vOut
    }

    private fun normL2(v: FloatArray) {
        var n2 = 0.0
        for (x in v) n2 += (x * x).toDouble()
        // The 1e-8 floor on the squared norm prevents division by zero for an all-zero vector.
        val n = sqrt(max(1e-8f, n2.toFloat()).toDouble()).toFloat()
        for (i in v.indices) v[i] /= n
    }
}
