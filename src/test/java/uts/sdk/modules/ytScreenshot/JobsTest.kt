/*
 * Each test plays one job through Host steps, as the app and Android would take it, then checks
 * the ResultInfo the plug-in reported and the files or window flags it left. JUnit builds a new
 * instance for every test, so each test gets a fresh Host. Graphics run in Robolectric's native
 * mode for the capture test.
 */
package uts.sdk.modules.ytScreenshot

import example.Host
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.screenshot.ScreenRecordLauncher

/** One test a job, each through the Index.kt functions as the app calls them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val host = Host()

    /**
     * single throws unless exactly one callback of that name was reported.
     */
    private fun result(name: String) = host.results.single { it.first == name }.second

    @Test
    fun initAttachesHostAndHooksResultAndDestroy() {
        host.step("init")
        // init attaches the launcher to the current activity, and destroying that activity
        // detaches it again.
        assertNotNull(ScreenRecordLauncher.of(host.activity))
        host.step("record")
        // A denied capture dialog fails the start through onStart.
        host.step("deny")
        assertEquals("用户未授权屏幕录制", result("onStart").error)
        val activity = host.activity
        host.controller.destroy()
        assertNull(ScreenRecordLauncher.of(activity))
    }

    @Test
    fun antiScreenshotOnSecuresCurrentWindow() {
        host.step("anti-on")
        assertTrue(host.isSecure(host.activity))
    }

    @Test
    fun antiScreenshotOffClearsCurrentWindow() {
        host.step("anti-on")
        host.step("anti-off")
        assertFalse(host.isSecure(host.activity))
    }

    @Test
    fun captureSavesPngOfWindow() {
        host.step("init")
        host.step("capture")
        val info = result("onComplete")
        assertTrue(info.success)
        val file = File(info.savedPath!!)
        // The screenshot lands in a screenshots folder as shot_ followed by digits, with a .png
        // extension.
        assertTrue(file.path, file.path.matches(Regex(".*/screenshots/shot_\\d+\\.png")))
        val png = ImageIO.read(file)
        // The PNG must match the decor view's size in both dimensions.
        assertEquals(host.activity.window.decorView.width, png.width)
        assertEquals(host.activity.window.decorView.height, png.height)
    }

    @Test
    fun recordThenStopKeepsMp4() {
        listOf("init", "record", "grant").forEach(host::step)
        assertTrue(result("onStart").success)
        host.step("stop")
        val info = result("onComplete")
        assertTrue(info.error, info.success)
        val file = File(info.savedPath!!)
        assertTrue(file.path, file.path.matches(Regex(".*/screen_records/record_shot_\\d+\\.mp4")))
        // Bytes 4 to 7 of an MPEG-4 file spell ftyp, and here the shadow recorder wrote them when
        // recording started.
        assertEquals("ftyp", String(file.readBytes(), 4, 4, Charsets.US_ASCII))
    }

    @Test
    fun cancelWithMicrophoneDeletesRecording() {
        listOf("init", "record-mic", "grant-mic", "grant").forEach(host::step)
        assertTrue(result("onStart").success)
        val dir = File(host.activity.getExternalFilesDir(null), "screen_records")
        // The output file already exists while recording is running.
        assertEquals(1, dir.list()!!.size)
        host.step("cancel")
        val info = result("onComplete")
        assertEquals(listOf(false, null, "已取消录屏"), listOf(info.success, info.savedPath, info.error))
        // Cancelling removes that file.
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun deleteResourceRemovesFile() {
        val file = File.createTempFile("shot", ".png")
        host.step("delete:${file.path}")
        assertTrue(result("onComplete").success)
        assertFalse(file.exists())
    }
}
