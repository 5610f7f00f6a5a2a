/*
 * Drives the activity side of a screen recording. start rejects overlapping runs, stores the
 * callbacks with ScreenUtil, checks microphone permission and opens the system capture consent
 * dialog. The host activity must forward onActivityResult here, which on consent stores the result
 * in MediaProjectionHolder and starts ScreenRecordService with the output settings. Launchers hold
 * their activity only weakly, and flowActive marks the span between opening the dialog and its
 * result.
 */
package uts.sdk.modules.screenshot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import java.io.File
import java.lang.ref.WeakReference

/**
 * Activity 侧录屏启动与 onActivityResult 处理。
 */
@Suppress("unused")
class ScreenRecordLauncher private constructor(activity: Activity) {
    companion object {
        const val REQUEST_MEDIA_PROJECTION = 52010

        /**
         * Keyed by activityKey, so attach returns the same launcher for the same activity instance
         * until detach removes it.
         */
        private val launchers = mutableMapOf<String, ScreenRecordLauncher>()

        fun attach(activity: Activity): ScreenRecordLauncher {
            val key = activityKey(activity)
            return launchers.getOrPut(key) { ScreenRecordLauncher(activity) }
        }

        fun of(activity: Activity): ScreenRecordLauncher? = launchers[activityKey(activity)]

        fun detach(activity: Activity) {
            launchers.remove(activityKey(activity))
        }

        /**
         * Marks every registered launcher as having no pending consent dialog, leaving its stored
         * path and audio flag as they are.
         */
        internal fun clearFlow() {
            launchers.values.forEach { it.flowActive = false }
        }

        private fun activityKey(activity: Activity): String =
            "${activity.javaClass.name}@${activity.hashCode()}"
    }

    private val activityRef = WeakReference(activity)
    private var flowActive = false
    private var savePath: String = ""
    private var recordAudio: Boolean = false

    fun start(
        savePath: String,
        recordAudio: Boolean,
        onStart: (success: Boolean, error: String?) -> Unit,
        onComplete: (success: Boolean, filePath: String?, error: String?) -> Unit
    ) {
        val activity = activityRef.get()
        if (activity == null) {
            onStart(false, "页面已销毁")
            return
        }
        // Rejects a second start while a consent dialog is pending or ScreenRecordService reports
        // an active recording; callbacks are not stored in that case.
        if (flowActive || ScreenRecordService.isRecording()) {
            onStart(false, "录屏已在进行中")
            return
        }
        this.savePath = savePath
        this.recordAudio = recordAudio
        // Callbacks are handed to ScreenUtil before any ScreenUtil notification in this flow.
        ScreenUtil.storeRecordCallbacks(onStart, onComplete)
        if (recordAudio && !ScreenApiCompat.hasRecordAudioPermission(activity)) {
            ScreenUtil.notifyRecordStartFailed("请先授予麦克风权限后再开始录屏")
            return
        }
        launchSystemProjectionDialog(activity)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_MEDIA_PROJECTION) return
        // Cleared before any check, so every outcome, success or failure, lets a later start open
        // the dialog again.
        flowActive = false

        val activity = activityRef.get()
        if (activity == null) {
            ScreenUtil.notifyRecordStartFailed("页面已销毁")
            return
        }

        if (resultCode != Activity.RESULT_OK || data == null) {
            ScreenUtil.notifyRecordStartFailed("用户未授权屏幕录制")
            return
        }

        // The consent goes to the holder for a one-time takeAuthResult; the service Intent carries
        // only path, audio flag and real screen width, height and density.
        MediaProjectionHolder.setAuthResult(resultCode, data)

        // Can throw IllegalStateException when no display resolves.
        val metrics = ScreenApiCompat.getRealScreenMetrics(activity)

        val serviceIntent = Intent(activity, ScreenRecordService::class.java).apply {
            action = ScreenRecordService.ACTION_START
            putExtra(ScreenRecordService.EXTRA_OUTPUT_PATH, savePath)
            putExtra(ScreenRecordService.EXTRA_RECORD_AUDIO, recordAudio)
            putExtra(ScreenRecordService.EXTRA_SCREEN_WIDTH, metrics.widthPixels)
            putExtra(ScreenRecordService.EXTRA_SCREEN_HEIGHT, metrics.heightPixels)
            putExtra(ScreenRecordService.EXTRA_SCREEN_DENSITY, metrics.densityDpi)
        }
        ScreenApiCompat.startScreenRecordService(activity, serviceIntent)
    }

    private fun launchSystemProjectionDialog(activity: Activity) {
        if (flowActive) return
        flowActive = true
        val projectionManager =
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(
            projectionManager.createScreenCaptureIntent(),
            REQUEST_MEDIA_PROJECTION
        )
    }

    /**
     * 取消尚未开始的录屏流程（系统授权弹窗阶段）
     */
    fun cancelPending(): Boolean {
        // Acts only while the dialog is pending: clears the stored consent, deletes any file
        // already at savePath (ignoring deletion errors), resets path and audio flag, and reports
        // the cancel through ScreenUtil.
        if (!flowActive) return false
        flowActive = false
        MediaProjectionHolder.clear()
        if (savePath.isNotBlank()) {
            try {
                File(savePath).takeIf { it.exists() }?.delete()
            } catch (_: Exception) {
            }
        }
        savePath = ""
        recordAudio = false
        ScreenUtil.notifyRecordCancelled("已取消录屏")
        return true
    }

}
