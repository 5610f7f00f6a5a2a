/*
 * Gathers the version-dependent Android calls used for screen recording, so callers need no SDK
 * checks of their own. It resolves the default display and its real metrics, fits video sizes to
 * even dimensions, and builds and prepares a MediaRecorder for H.264 MPEG-4 output with optional
 * AAC microphone audio. It also wraps MediaProjection callback registration, which acts only from
 * API 34, and runs the recording service in the foreground with the service types each API level
 * accepts.
 */
package uts.sdk.modules.screenshot

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.IOException

/**
 * 录屏相关 API 的版本桥接。
 *
 * 低版本直接走标准路径；仅在系统明确要求时才启用 API 34+ 的 MediaProjection 回调补充逻辑。
 */
object ScreenApiCompat {
    fun mainHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * True from API 34, where the platform requires a MediaProjection callback to be registered
     * before capture starts; the register and unregister helpers do nothing below it.
     */
    fun requiresMediaProjectionCallback(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * API 33 added the type-safe getParcelableExtra overload; older versions use the untyped
     * deprecated one, and both return null when the key is absent.
     */
    fun getParcelableIntentExtra(intent: Intent, key: String): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(key, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(key)
        }
    }

    /**
     * Real metrics include system bar areas, so widthPixels and heightPixels give the full panel
     * size; throws IllegalStateException when no display resolves.
     */
    fun getRealScreenMetrics(context: Context): DisplayMetrics {
        val metrics = DisplayMetrics()
        val display = resolveDefaultDisplay(context)
            ?: throw IllegalStateException("无法获取默认 Display")
        display.getRealMetrics(metrics)
        return metrics
    }

    @Suppress("DEPRECATION")
    private fun resolveDefaultDisplay(context: Context): Display? {
        return when {
            context is Activity -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.display
                } else {
                    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                }
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                    .getDisplay(Display.DEFAULT_DISPLAY)
                    ?: (context.applicationContext.getSystemService(
                        Context.WINDOW_SERVICE
                    ) as WindowManager).defaultDisplay
            }

            else -> {
                (context.applicationContext.getSystemService(
                    Context.WINDOW_SERVICE
                ) as WindowManager).defaultDisplay
            }
        }
    }

    /**
     * Both sides are raised to at least 2 and made even, then scaled down together if the longer
     * one exceeds maxLongSide. Example: 1081 x 2401 becomes 1080 x 2400; the long side 2400
     * exceeds 1920, the scale is 0.8, giving 864 x 1920.
     */
    fun normalizeVideoSize(width: Int, height: Int, maxLongSide: Int = 1920): Pair<Int, Int> {
        var w = alignEven(width.coerceAtLeast(2))
        var h = alignEven(height.coerceAtLeast(2))
        val longSide = maxOf(w, h)
        if (longSide > maxLongSide) {
            val scale = maxLongSide.toFloat() / longSide.toFloat()
            w = alignEven((w * scale).toInt().coerceAtLeast(2))
            h = alignEven((h * scale).toInt().coerceAtLeast(2))
        }
        return w to h
    }

    private fun alignEven(value: Int): Int {
        if (value % 2 == 0) return value
        return (value - 1).coerceAtLeast(2)
    }

    fun hasRecordAudioPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    fun createMediaRecorder(context: Context, withAudio: Boolean): MediaRecorder {
        if (withAudio) {
            return MediaRecorder()
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return MediaRecorder()
        }
        return if (context is Activity) {
            MediaRecorder(context)
        } else {
            val hostContext = context.applicationContext
            val display = resolveDefaultDisplay(hostContext)
            if (display != null) {
                MediaRecorder(context.applicationContext.createDisplayContext(display))
            } else {
                MediaRecorder()
            }
        }
    }

    @Throws(IOException::class)
    fun configureAndPrepareMediaRecorder(
        recorder: MediaRecorder,
        path: String,
        width: Int,
        height: Int,
        withAudio: Boolean
    ) {
        // MediaRecorder accepts calls only in a fixed order: sources first, then output format and
        // file, then encoders and their settings, and prepare last; moving a setter across that
        // boundary throws IllegalStateException.
        if (withAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setOutputFile(path)
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        if (withAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(128_000)
            recorder.setAudioSamplingRate(44100)
        }
        recorder.setVideoSize(width, height)
        // 5 * 1024 * 1024 is 5,242,880 bits per second; the frame rate is 30 from API 26 and 24
        // below it.
        recorder.setVideoEncodingBitRate(5 * 1024 * 1024)
        recorder.setVideoFrameRate(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 30 else 24)
        recorder.prepare()
    }

    fun formatRecordError(e: Throwable, withAudio: Boolean): String {
        // Falls back to the class simple name when the message is null or blank, so an IOException
        // without a message ends its text in IOException; SecurityException wording depends on
        // withAudio.
        val detail = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        return when (e) {
            is SecurityException -> if (withAudio) {
                "麦克风权限不足或前台服务类型未授权: $detail"
            } else {
                "录屏权限不足: $detail"
            }

            is IllegalStateException -> "MediaRecorder 状态错误: $detail"
            is IOException -> "录制初始化失败: $detail"
            else -> if (withAudio) "带麦克风录屏启动失败: $detail" else "录屏启动失败: $detail"
        }
    }

    fun registerMediaProjectionCallback(
        projection: MediaProjection,
        callback: MediaProjection.Callback
    ) {
        if (requiresMediaProjectionCallback()) {
            projection.registerCallback(callback, mainHandler())
        }
    }

    fun unregisterMediaProjectionCallback(
        projection: MediaProjection?,
        callback: MediaProjection.Callback
    ) {
        // Nothing was registered below API 34, so there is nothing to remove; exceptions from
        // unregistering are ignored so teardown carries on.
        if (!requiresMediaProjectionCallback() || projection == null) {
            return
        }
        try {
            projection.unregisterCallback(callback)
        } catch (_: Exception) {
        }
    }

    fun startScreenRecordForeground(
        service: Service,
        notificationId: Int,
        notification: Notification,
        recordAudio: Boolean
    ) {
        when {
            // From API 34 the microphone type is declared too when audio is recorded, combined by
            // bitwise or; API 29 to 33 declares media projection only, and older versions use the
            // untyped overload.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                service.startForeground(
                    notificationId,
                    notification,
                    if (recordAudio) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    } else {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    }
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                service.startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            }
            else -> {
                service.startForeground(notificationId, notification)
            }
        }
    }

    fun stopScreenRecordForeground(service: Service) {
        ServiceCompat.stopForeground(
            service,
            ServiceCompat.STOP_FOREGROUND_REMOVE
        )
    }

    fun startScreenRecordService(context: Context, intent: Intent) {
        // From API 26 a service started this way must call startForeground soon after it starts,
        // or the system treats the start as failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    /** Android 16 / API 36 */
    const val API_ANDROID_16 = 36
}
