/*
 * Drives the branches of recording and capture through Host steps, or through ScreenUtil directly,
 * and compares what was reported as name, success and error triples. Direct calls collect their
 * answers in direct, apart from the JavaScript callbacks in host.results. Each check comes after
 * settle, because the answers arrive through main-thread work and service starts.
 */
package uts.sdk.modules.ytScreenshot

import example.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.screenshot.ScreenRecordService
import uts.sdk.modules.screenshot.ScreenUtil

/** The branches that starting, stopping and cancelling a recording, and capturing, rest on. */
@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    private val host = Host()

    private fun reported() = host.results.map { (name, info) -> listOf(name, info.success, info.error) }

    /** What ScreenUtil reports when called directly, as the host activity may. */
    private val direct = mutableListOf<List<Any?>>()

    @Test
    fun secondStartWhileRecordingFailsAndKeepsTheFirst() {
        // The second start reports on its own onStart and opens no dialog, while the first
        // recording still completes on stop.
        listOf("init", "record", "grant", "record", "stop").forEach(host::step)
        assertEquals(
            listOf(listOf("onStart", true, null), listOf("onStart", false, "录屏已在进行中"), listOf("onComplete", true, null)),
            reported()
        )
    }

    @Test
    fun lateGrantOfCancelledDialogKeepsRecording() {
        // Two capture dialogs are open when the grants come. The first grant answers the dialog of
        // the cancelled start, and the second answers the dialog of the new one. A recording is
        // expected to be running after both.
        listOf("init", "record", "cancel", "record", "grant", "grant").forEach(host::step)
        assertTrue(ScreenRecordService.isRecording())
        host.step("stop")
        assertFalse(ScreenRecordService.isRecording())
    }

    @Test
    fun stopWithNothingRecording() {
        host.step("init")
        // Stopping with nothing recording starts no service and reports nothing.
        stopScreenRecordByJs()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        host.settle()
        assertEquals(0, host.results.size)
        host.step("record")
        // A direct stop while the start still waits on its dialog reports through that start's
        // onComplete.
        ScreenUtil.stopScreenRecord()
        host.settle()
        assertEquals(listOf(listOf("onComplete", false, "当前未在录屏")), reported())
    }

    @Test
    fun cancelWhileDialogPending() {
        listOf("init", "record", "cancel").forEach(host::step)
        // Cancelling while the dialog is pending yields exactly one report.
        val info = host.results.single().second
        assertEquals(listOf(false, null, "已取消录屏"), listOf(info.success, info.savedPath, info.error))
        listOf("record", "deny").forEach(host::step)
        // A later denial reaches only the new start.
        assertEquals(listOf("onStart", false, "用户未授权屏幕录制"), reported().last())
    }

    @Test
    fun microphoneStartWithoutPermissionFails() {
        listOf("init", "record-mic", "deny-mic").forEach(host::step)
        // A denied microphone request is reported through onComplete, not onStart.
        assertEquals(listOf(listOf("onComplete", false, "用户拒绝了麦克风权限，请前往应用设置打开")), reported())
        // A direct microphone start without the permission fails at once, with a message different
        // from the one for a denial.
        ScreenUtil.startScreenRecord(host.activity, File(host.activity.filesDir, "a.mp4").path, true,
            { success, error -> direct.add(listOf(success, error)) }, { _, _, _ -> })
        host.settle()
        assertEquals(listOf(listOf(false, "请先授予麦克风权限后再开始录屏")), direct)
    }

    @Test
    fun startBeforeInitFails() {
        host.step("record")
        // Recording before init fails because no host activity has been attached.
        assertEquals(listOf(listOf("onStart", false, "请先在 Activity.onCreate 中调用 ScreenUtil.attachScreenRecordHost(activity)")), reported())
    }

    @Test
    fun grantWithoutProjectionTokenFails() {
        host.projectionToken = null
        listOf("init", "record", "grant").forEach(host::step)
        // A grant that carries no projection fails the start.
        assertEquals(listOf(listOf("onStart", false, "无法获取 MediaProjection")), reported())
    }

    @Test
    fun systemEndingRecordingKeepsFileAndFails() {
        listOf("init", "record", "grant").forEach(host::step)
        // Stopping the token plays Android ending the projection.
        host.projectionToken!!.stop()
        host.settle()
        val info = host.results.last().second
        assertEquals(listOf(false, "录屏被系统中断"), listOf(info.success, info.error))
        // The interrupted recording keeps its file; it is nonempty here because the shadow
        // recorder wrote a header.
        assertTrue(File(info.savedPath!!).length() > 0)
        // Android destroying the service without a stop ends the recording the same way.
        listOf("record", "grant").forEach(host::step)
        // Destroying the service without a stop must end the recording the same way.
        host.service!!.destroy()
        host.settle()
        val destroyed = host.results.last().second
        assertEquals(listOf(false, "录屏被系统中断"), listOf(destroyed.success, destroyed.error))
        assertTrue(File(destroyed.savedPath!!).length() > 0)
    }

    @Test
    fun captureWithBlankPathFails() {
        // A path that is only a space counts as blank.
        ScreenUtil.captureScreen(host.activity, " ") { success, path, error -> direct.add(listOf(success, path, error)) }
        host.settle()
        assertEquals(listOf(listOf(false, null, "保存路径不能为空")), direct)
    }
}
