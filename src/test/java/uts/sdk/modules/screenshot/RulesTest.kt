/*
 * Plain JUnit, with no Robolectric runner, checks rules of ScreenApiCompat, MediaProjectionHolder
 * and deleteResourceByJs by input and expected output alone. The holder test needs
 * MediaProjectionHolder to hold no grant when it starts. Deletes report their errors through
 * onComplete in the order of the calls.
 */
package uts.sdk.modules.screenshot

import android.content.Intent
import io.dcloud.uts.UTSCallback
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import uts.sdk.modules.ytScreenshot.DeleteResourceParaJSONObject
import uts.sdk.modules.ytScreenshot.ResultInfo
import uts.sdk.modules.ytScreenshot.deleteResourceByJs

/** The rules that need no device: video size, error texts, the grant holder, deleting files. */
class RulesTest {
    @Test
    fun normalizeVideoSizeKeepsEvenSidesWithinTheCap() {
        // The expected pair fits 1081 × 0.8 = 864.8 brought down to an even 864. A side of 0 or 1
        // is expected to come out as 2.
        assertEquals(864 to 1920, ScreenApiCompat.normalizeVideoSize(1081, 2400))
        assertEquals(2 to 2, ScreenApiCompat.normalizeVideoSize(1, 0))
    }

    @Test
    fun formatRecordErrorNamesEachCause() {
        fun format(e: Throwable, audio: Boolean) = ScreenApiCompat.formatRecordError(e, audio)
        // For a SecurityException, the audio flag picks the text, and the exception's message
        // follows the colon.
        assertEquals("麦克风权限不足或前台服务类型未授权: x", format(SecurityException("x"), true))
        assertEquals("录屏权限不足: x", format(SecurityException("x"), false))
        assertEquals("MediaRecorder 状态错误: x", format(IllegalStateException("x"), false))
        assertEquals("录制初始化失败: x", format(IOException("x"), true))
        assertEquals("带麦克风录屏启动失败: x", format(RuntimeException("x"), true))
        // With a blank message, the exception's simple class name takes its place.
        assertEquals("录屏启动失败: RuntimeException", format(RuntimeException(" "), false))
    }

    @Test
    fun projectionHolderHandsOutOnlyTheLatestGrantOnce() {
        // This needs the holder to be empty, since it is checked before anything is set.
        assertNull(MediaProjectionHolder.takeAuthResult())
        val latest = Intent()
        MediaProjectionHolder.setAuthResult(-1, Intent())
        // -1 is Activity.RESULT_OK. The second set replaces the first, so only latest can come
        // out.
        MediaProjectionHolder.setAuthResult(-1, latest)
        assertSame(latest, MediaProjectionHolder.takeAuthResult()!!.second)
        // Taking a grant clears it, so a second take gives null.
        assertNull(MediaProjectionHolder.takeAuthResult())
    }

    @Test
    fun deleteResourceRules() {
        val errors = mutableListOf<String?>()
        fun delete(path: String) = deleteResourceByJs(DeleteResourceParaJSONObject().apply {
            filePath = path
            onComplete = object : UTSCallback() {
                override fun invoke(vararg args: Any?): Any? = errors.add((args[0] as ResultInfo).error)
            }
        })
        val file = File.createTempFile("record", ".mp4")
        delete("file://${file.path}")
        assertFalse(file.exists())
        delete("")
        // This is the same path again, now that the file is gone.
        delete(file.path)
        delete(Files.createTempDirectory("screenshots").toString())
        // A successful delete reports a null error.
        assertEquals(listOf(null, "路径无效", "文件不存在", "不支持删除目录"), errors)
    }
}
