/*
 * Shared fixtures for the Robolectric tests: an HTTP stub server process, activity launch, a wait
 * that drives the main looper, synthetic microphone input and a content provider serving cache
 * files. StubServer starts on the first read of url and lives until the JVM exits, so every test
 * in the run talks to the same process and its log.
 */
package com.solnefen.digitalhuman

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord

/** stubs/server.py on a free loopback port, started once for the whole test run. */
object StubServer {
    val url: String by lazy {
        // Binding port 0 and then closing the socket yields a port that is free at that moment for
        // the Python server to take.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", port.toString())
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        // The shutdown hook ends the Python process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        var tries = 0
        while (true) {
            try { Socket("127.0.0.1", port).close(); break } catch (e: IOException) {
                // Connection attempts repeat every 50 ms and give up at the 200th failure, after
                // about 10 s.
                check(++tries < 200) { "stub server did not start" }
                Thread.sleep(50)
            }
        }
        "http://127.0.0.1:$port"
    }
}

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper (advancing its clock 100 ms a round) until cond holds; background work runs for real. */
fun waitUntil(cond: () -> Boolean) {
    // 600 rounds advance at most 60 s of looper time, and the real 20 ms sleeps add up to 12 s
    // before the wait fails.
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // cond is first checked after one 100 ms idle, so even a condition that is already true
        // advances the looper once.
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in time")
}

/** Microphone input for Robolectric's AudioRecord: a 220 Hz tone of toneSamples samples, then silence; each read takes readMillis. */
fun feedMicrophone(toneSamples: Int, readMillis: Long = 0) = ShadowAudioRecord.setSourceProvider {
    object : ShadowAudioRecord.AudioRecordSource {
        /**
         * n counts samples across reads, so the tone ends after toneSamples samples in total, not
         * per read.
         */
        var n = 0
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                val tone = n < toneSamples
                // n / 16000 treats samples as 16 kHz; the two sines peak at 5000 + 1500 = 6500,
                // within Short range.
                audioData[offsetInShorts + i] = if (tone) (5000 * sin(2 * PI * 220 * n / 16000) + 1500 * sin(2 * PI * 660 * n / 16000)).toInt().toShort() else 0
                n++
            }
            Thread.sleep(readMillis)
            return sizeInShorts
        }
    }
}

/** Serves files of the app's cache dir as content://test.files/NAME, the way a document picker's provider would. */
class TestFilesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Each query returns one row whose display name is the URI's last segment, whether or not the
     * file exists.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install() { Robolectric.setupContentProvider(TestFilesProvider::class.java, "test.files") }
        fun uri(name: String): Uri = Uri.parse("content://test.files/$name")
    }
}
