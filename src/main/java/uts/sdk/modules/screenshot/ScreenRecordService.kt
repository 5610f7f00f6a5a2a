/*
 * Records the screen to a file from a foreground service. A start intent supplies the output path,
 * the audio flag and an optional size. The service pairs a MediaProjection taken from
 * MediaProjectionHolder with a MediaRecorder, joined through a mirroring VirtualDisplay that draws
 * into the recorder's surface. Start, stop and cancel arrive as intent actions, and ending a
 * session goes through stopRecordingInternal or cleanupAndStop, which free the recorder before
 * releaseResources drops the display and projection. Results go out through ScreenUtil, and
 * ScreenRecordLauncher.clearFlow is called on each exit, while the isRecording, isStopping and
 * resourcesReleased flags guard against double release on repeated stops or destruction.
 */
package uts.sdk.modules.screenshot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File

/**
 * 屏幕录制服务（前台服务）
 * 
 * 负责协调 MediaProjection、MediaRecorder 等进行屏幕录制。
 * 从 MediaProjectionHolder 取得授权结果后启动录制。
 */
class ScreenRecordService : Service() {

    companion object {
        private const val TAG = "ScreenRecordService"
        private const val NOTIFICATION_ID = 1465143809
        private const val CHANNEL_ID = "uts_screen_record"
        private const val CHANNEL_NAME = "屏幕录制"

        /**
         * onStartCommand dispatches on these actions; any other action, or a null intent, does
         * nothing and still returns START_NOT_STICKY.
         */
        const val ACTION_START = "com.example.myapplication.LuPing.START_RECORD"
        const val ACTION_STOP = "com.example.myapplication.LuPing.STOP_RECORD"
        const val ACTION_CANCEL = "com.example.myapplication.LuPing.CANCEL_RECORD"

        /**
         * Width, height and density default to 0 when missing, which resolveVideoSize treats as
         * absent.
         */
        const val EXTRA_SCREEN_WIDTH = "screen_width"
        const val EXTRA_SCREEN_HEIGHT = "screen_height"
        const val EXTRA_SCREEN_DENSITY = "screen_density"
        const val EXTRA_OUTPUT_PATH = "output_path"
        const val EXTRA_RECORD_AUDIO = "record_audio"

        /**
         * Raised only after the recorder has started, and cleared on every stop, cleanup and
         * destroy path.
         */
        @Volatile
        private var isRecording = false

        fun isRecording(): Boolean = isRecording
    }

    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var mediaRecorder: MediaRecorder? = null
    private var outputPath: String? = null
    private var recordAudio: Boolean = false
    /**
     * Kept so resolveVideoSize can read the size extras without the intent being passed through
     * setupAndStartRecorder.
     */
    private var lastStartIntent: Intent? = null
    /**
     * Re-entry guard: a stop that arrives while another stop is running only calls
     * releaseResources and returns, so results are not reported twice.
     */
    @Volatile
    private var isStopping = false
    /**
     * Makes releaseResources act once per session; handleStart clears it so the next session's
     * resources can be released.
     */
    @Volatile
    private var resourcesReleased = false

    /**
     * When the projection ends outside this service, the recording is finalized but reported as
     * failed with the interruption message, and the file is kept.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            Log.w(TAG, "MediaProjection stopped by system")
            stopRecordingInternal(saveResult = false, stopErrorReason = "录屏被系统中断", deleteOutput = false)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> handleStart(intent!!)
            ACTION_STOP -> stopRecordingInternal(saveResult = true, stopErrorReason = null, deleteOutput = false)
            ACTION_CANCEL -> cancelRecordingInternal()
        }
        // With START_NOT_STICKY the system does not recreate the service by itself after the
        // process is killed.
        return START_NOT_STICKY
    }

    /** 判断是否仍持有录屏相关资源 */
    private fun hasActiveRecordResources(): Boolean =
        mediaRecorder != null || mediaProjection != null || virtualDisplay != null

    private fun handleStart(intent: Intent) {
        lastStartIntent = intent
        // Reset before any check, so that a failure path which calls releaseResources releases
        // this session's projection.
        resourcesReleased = false

        // The flag lives in the companion object, so it is shared by every instance of this
        // service. The service keeps running, so the recording in progress goes on.
        if (isRecording) {
            ScreenUtil.notifyRecordStartFailed("录屏已在进行中")
            ScreenRecordLauncher.clearFlow()
            return
        }

        outputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH)
        recordAudio = intent.getBooleanExtra(EXTRA_RECORD_AUDIO, false)

        val path = outputPath
        if (path.isNullOrBlank()) {
            ScreenUtil.notifyRecordStartFailed("录屏参数无效")
            ScreenRecordLauncher.clearFlow()
            stopSelf()
            return
        }

        // A bare file name has no parent, so the directory step is skipped.
        val outputDir = File(path).parentFile
        if (outputDir != null && !outputDir.exists() && !outputDir.mkdirs()) {
            ScreenUtil.notifyRecordStartFailed("无法创建输出目录")
            ScreenRecordLauncher.clearFlow()
            stopSelf()
            return
        }

        // Checked before going foreground, so this failure needs no foreground teardown, unlike
        // the failures inside the try block.
        if (recordAudio && !ScreenApiCompat.hasRecordAudioPermission(this)) {
            ScreenUtil.notifyRecordStartFailed("未获得麦克风权限，无法同时录制声音")
            ScreenRecordLauncher.clearFlow()
            stopSelf()
            return
        }

        try {
            // Once foreground, every failure goes through cleanupAndStop, which also calls
            // stopScreenRecordForeground.
            ScreenApiCompat.startScreenRecordForeground(
                service = this,
                notificationId = NOTIFICATION_ID,
                notification = buildNotification("正在录制屏幕…"),
                recordAudio = recordAudio
            )

            // The pair's first and second values are handed to getMediaProjection; null ends the
            // start attempt.
            val authResult = MediaProjectionHolder.takeAuthResult()
            if (authResult == null) {
                ScreenUtil.notifyRecordStartFailed("录屏授权已失效，请重新发起录屏")
                cleanupAndStop()
                return
            }

            val mpManager = applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            mediaProjection = mpManager.getMediaProjection(authResult.first, authResult.second)
            if (mediaProjection == null) {
                ScreenUtil.notifyRecordStartFailed("无法获取 MediaProjection")
                cleanupAndStop()
                return
            }

            ScreenApiCompat.registerMediaProjectionCallback(mediaProjection!!, projectionCallback)
            setupAndStartRecorder(path, recordAudio)

            // Set only after setupAndStartRecorder returns; if it throws, the catch runs
            // cleanupAndStop and the flag stays false.
            isRecording = true
            ScreenRecordLauncher.clearFlow()
            ScreenUtil.notifyRecordStarted(path)
        } catch (e: Exception) {
            Log.e(TAG, "start record failed, recordAudio=$recordAudio", e)
            ScreenUtil.notifyRecordStartFailed(ScreenApiCompat.formatRecordError(e, recordAudio))
            cleanupAndStop()
        }
    }

    /**
     * The recorder is prepared first because the virtual display renders into recorder.surface,
     * and start comes last, once frames have a target. mediaRecorder is assigned before
     * createVirtualDisplay so that cleanupAndStop can release a prepared recorder if display
     * creation throws.
     */
    private fun setupAndStartRecorder(outputPath: String, recordAudio: Boolean) {
        val (width, height, density) = resolveVideoSize()
        val recorder = ScreenApiCompat.createMediaRecorder(this, recordAudio)
        ScreenApiCompat.configureAndPrepareMediaRecorder(
            recorder = recorder,
            path = outputPath,
            width = width,
            height = height,
            withAudio = recordAudio
        )

        mediaRecorder = recorder
        // A null projection or a null display becomes an exception, which handleStart's catch
        // reports.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenRecord",
            width,
            height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            recorder.surface,
            null,
            null
        ) ?: throw IllegalStateException("createVirtualDisplay 失败")

        recorder.start()
    }

    /**
     * The intent's size is used only when both width and height are positive. Otherwise the real
     * screen metrics supply all three values. Example: 1080x0 falls back entirely to the metrics,
     * while 1080x2400 with density 0 keeps that size and takes only densityDpi from the metrics.
     * Only width and height pass through normalizeVideoSize.
     */
    private fun resolveVideoSize(): Triple<Int, Int, Int> {
        val paramWidth = lastStartIntent?.getIntExtra(EXTRA_SCREEN_WIDTH, 0) ?: 0
        val paramHeight = lastStartIntent?.getIntExtra(EXTRA_SCREEN_HEIGHT, 0) ?: 0
        val paramDensity = lastStartIntent?.getIntExtra(EXTRA_SCREEN_DENSITY, 0) ?: 0

        val width: Int
        val height: Int
        val density: Int
        if (paramWidth > 0 && paramHeight > 0) {
            width = paramWidth
            height = paramHeight
            density = paramDensity.takeIf { it > 0 }
                ?: ScreenApiCompat.getRealScreenMetrics(applicationContext).densityDpi
        } else {
            val metrics = ScreenApiCompat.getRealScreenMetrics(applicationContext)
            width = metrics.widthPixels
            height = metrics.heightPixels
            density = metrics.densityDpi
        }
        val (normalizedWidth, normalizedHeight) = ScreenApiCompat.normalizeVideoSize(width, height)
        return Triple(normalizedWidth, normalizedHeight, density)
    }

    /**
     * Same teardown as a stop, but the output file is deleted and the result goes to
     * notifyRecordCancelled.
     */
    private fun cancelRecordingInternal() {
        stopRecordingInternal(saveResult = false, stopErrorReason = "已取消录屏", deleteOutput = true, cancelled = true)
    }

    /**
     * ok starts from saveResult and is cleared if the recorder fails to stop. Success is reported
     * only when ok holds and the file exists with nonzero length. Example: ACTION_STOP with a
     * working recorder and a written file reports success with the path. A projection stop passes
     * saveResult=false, so it reports failure but still gives the path.
     */
    private fun stopRecordingInternal(
        saveResult: Boolean,
        stopErrorReason: String?,
        deleteOutput: Boolean = false,
        cancelled: Boolean = false
    ) {
        if (isStopping) {
            releaseResources()
            return
        }
        isStopping = true

        try {
            // A duplicate stop, or a stop when nothing was started, only clears the flow and stops
            // the service, with no report.
            if (!isRecording && !hasActiveRecordResources()) {
                ScreenRecordLauncher.clearFlow()
                stopSelf()
                return
            }

            val path = outputPath
            var ok = saveResult

            try {
                mediaRecorder?.let { recorder ->
                    try {
                        // MediaRecorder.stop throws a RuntimeException when no valid data was
                        // captured, for example when stopping right after start. That marks the
                        // result invalid, but reset and release still run.
                        recorder.stop()
                    } catch (e: RuntimeException) {
                        Log.w(TAG, "MediaRecorder.stop: ${e.message}")
                        ok = false
                    }
                    try {
                        recorder.reset()
                    } catch (_: Exception) {
                    }
                    recorder.release()
                }
            } catch (e: Exception) {
                Log.e(TAG, "stop recorder failed", e)
                ok = false
            } finally {
                mediaRecorder = null
                isRecording = false
            }

            // The display and projection are released only after the recorder has finalized its
            // file.
            releaseResources()
            ScreenApiCompat.stopScreenRecordForeground(this)
            ScreenRecordLauncher.clearFlow()
            stopSelf()

            // Deletion comes before the report, so on cancel the file is already gone when the
            // result is sent.
            if (deleteOutput && path != null) {
                deleteRecordFile(path)
            }

            if (cancelled) {
                ScreenUtil.notifyRecordCancelled(stopErrorReason ?: "已取消录屏")
            } else if (ok && path != null && File(path).exists() && File(path).length() > 0) {
                ScreenUtil.notifyRecordComplete(true, path, null)
            } else {
                ScreenUtil.notifyRecordComplete(false, if (deleteOutput) null else path, stopErrorReason ?: "录屏文件无效或录制过短")
            }
        } finally {
            isStopping = false
        }
    }

    private fun releaseResources() {
        // The display is released and the callback unregistered before the projection is stopped.
        // MediaProjectionHolder is cleared last in each call that gets past this guard.
        if (resourcesReleased) return
        resourcesReleased = true

        val projection = mediaProjection
        mediaProjection = null
        virtualDisplay?.release()
        virtualDisplay = null
        ScreenApiCompat.unregisterMediaProjectionCallback(projection, projectionCallback)
        projection?.let {
            try {
                it.stop()
            } catch (e: Exception) {
                Log.w(TAG, "MediaProjection.stop: ${e.message}")
            }
        }
        MediaProjectionHolder.clear()
    }

    /**
     * Failures are only logged, and the caller reports the cancel whether or not the file was
     * removed.
     */
    private fun deleteRecordFile(path: String) {
        try {
            val file = File(path)
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "delete record file failed: $path")
            }
        } catch (e: Exception) {
            Log.w(TAG, "delete record file error: $path", e)
        }
    }

    /**
     * Used for start failures after the service has gone foreground. Unlike stopRecordingInternal,
     * it never calls recorder.stop and sends no completion report; the caller has already sent the
     * failure message.
     */
    private fun cleanupAndStop() {
        isRecording = false
        // A recorder that was prepared but never started is released here.
        mediaRecorder?.release()
        mediaRecorder = null
        releaseResources()
        ScreenApiCompat.stopScreenRecordForeground(this)
        ScreenRecordLauncher.clearFlow()
        stopSelf()
    }

    private fun buildNotification(message: String): Notification {
        // Ongoing, so the user cannot swipe the notification away while the service is in the
        // foreground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("屏幕录制")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setPriority(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationCompat.PRIORITY_LOW
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O on. Creating a channel again with the same id does
        // not add a duplicate, so running this in every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * This covers destruction without an explicit stop: a running recording is stopped and
     * reported as the system ending it would be. releaseResources does nothing if a stop path
     * already ran it.
     */
    override fun onDestroy() {
        if (isRecording) stopRecordingInternal(saveResult = false, stopErrorReason = "录屏被系统中断", deleteOutput = false)
        isRecording = false
        releaseResources()
        ScreenApiCompat.stopScreenRecordForeground(this)
        ScreenRecordLauncher.clearFlow()
        super.onDestroy()
    }
}
