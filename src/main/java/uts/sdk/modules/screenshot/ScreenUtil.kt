/*
 * Saves the current Activity window as a PNG file and also fronts a screen-recording flow that the
 * launcher and service types carry out. captureScreen checks the path and waits for layout. On API
 * 26+ it tries PixelCopy, then falls back to the drawing cache, then to drawing the view onto a
 * canvas. Each outcome ends in a callback posted to the main thread. A recording's callbacks stay
 * in this object's fields from storeRecordCallbacks until a notify, stop or cancel method invokes
 * and clears them, and attachScreenRecordHost must run before startScreenRecord.
 */
package uts.sdk.modules.screenshot

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicReference

object ScreenUtil {

  /**
   * Every callback is posted through this handler, so it runs on the main thread whichever thread
   * produced the result.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  const val REQUEST_CODE_RECORD_AUDIO = 52002

  /**
   * The start callback is set to null once it fires, so it runs at most once per recording.
   */
  private var recordStartCallback: ((success: Boolean, error: String?) -> Unit)? = null
  private var recordCompleteCallback: ((success: Boolean, path: String?, error: String?) -> Unit)? = null

  /**
   * Holds the same completion callback as recordCompleteCallback; readers check the field first
   * and fall back to this, taking it with getAndSet where it must fire only once.
   */
  private val pendingRecordComplete = AtomicReference<((success: Boolean, path: String?, error: String?) -> Unit)?>(null)

  fun captureScreen(activity: Activity, savePath: String, callback: (success: Boolean, path: String?, error: String?) -> Unit) {
    if (savePath.isBlank()) {
      mainHandler.post { callback(false, null, "保存路径不能为空") }
      return
    }
    val outFile = File(savePath)
    val parent = outFile.parentFile
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      mainHandler.post { callback(false, null, "无法创建输出目录") }
      return
    }

    val window = activity.window
    val decorView = window.decorView
    // An unlaid-out view reports zero size, and a zero-sized bitmap cannot be created; reposting
    // to the view retries after layout, and keeps retrying until both sizes are positive.
    if (decorView.width <= 0 || decorView.height <= 0) {
      decorView.post { captureScreen(activity, savePath, callback) }
      return
    }

    // PixelCopy exists only from API 26 (O); older devices go straight to the drawing-cache path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      captureWithPixelCopy(window, decorView, savePath, callback)
    } else {
      @Suppress("DEPRECATION")
      captureWithDrawingCache(decorView, savePath, callback)
    }
  }

  private fun captureWithPixelCopy(
    window: Window,
    decorView: View,
    savePath: String,
    callback: (success: Boolean, path: String?, error: String?) -> Unit
  ) {
    // One ARGB_8888 bitmap the size of the decor view, 4 bytes per pixel, so a 1080x2340 window
    // takes about 10 MB.
    val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
    try {
      // The result is delivered on mainHandler, so saving runs on the main thread; a failed copy
      // or a thrown request recycles the bitmap and retries with the drawing cache.
      PixelCopy.request(window, bitmap, { copyResult ->
        if (copyResult == PixelCopy.SUCCESS) {
          // The bitmap is recycled only after saveBitmap has compressed it.
          saveBitmap(bitmap, savePath) { success, path, error ->
            if (!bitmap.isRecycled) bitmap.recycle()
            callback(success, path, error)
          }
        } else {
          if (!bitmap.isRecycled) bitmap.recycle()
          @Suppress("DEPRECATION")
          captureWithDrawingCache(decorView, savePath, callback)
        }
      }, mainHandler)
    } catch (e: Exception) {
      if (!bitmap.isRecycled) bitmap.recycle()
      @Suppress("DEPRECATION")
      captureWithDrawingCache(decorView, savePath, callback)
    }
  }

  @Deprecated("Use PixelCopy on API 26+")
  private fun captureWithDrawingCache(
    view: View,
    savePath: String,
    callback: (success: Boolean, path: String?, error: String?) -> Unit
  ) {
    try {
      view.isDrawingCacheEnabled = true
      view.buildDrawingCache()
      val cached = view.getDrawingCache()
      if (cached != null && !cached.isRecycled) {
        // A copy is taken because destroyDrawingCache on the next line releases the cached bitmap.
        val bitmap = Bitmap.createBitmap(cached)
        view.destroyDrawingCache()
        view.isDrawingCacheEnabled = false
        // Returning inside try still runs the finally block, which repeats the cache cleanup.
        saveBitmap(bitmap, savePath, callback)
        bitmap.recycle()
        return
      }
    } catch (e: Exception) {
      // falls through to canvas drawing below
    } finally {
      view.destroyDrawingCache()
      view.isDrawingCacheEnabled = false
    }
    // Reached when the cache was null or recycled, or building it threw.
    captureWithCanvas(view, savePath, callback)
  }

  private fun captureWithCanvas(
    view: View,
    savePath: String,
    callback: (success: Boolean, path: String?, error: String?) -> Unit
  ) {
    try {
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      view.draw(canvas)
      saveBitmap(bitmap, savePath, callback)
      bitmap.recycle()
    } catch (e: Exception) {
      mainHandler.post { callback(false, null, e.message ?: "截图失败") }
    }
  }

  private fun saveBitmap(
    bitmap: Bitmap,
    savePath: String,
    callback: (success: Boolean, path: String?, error: String?) -> Unit
  ) {
    try {
      // The file is created or overwritten, and use closes the stream even if compress throws; PNG
      // is lossless, so the quality value 100 has no effect.
      FileOutputStream(savePath).use { fos ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
      }
      // On success the callback receives the same path that was passed in.
      mainHandler.post { callback(true, savePath, null) }
    } catch (e: Exception) {
      mainHandler.post { callback(false, null, e.message ?: "保存截图失败") }
    }
  }

  fun isRecording(): Boolean = ScreenRecordService.isRecording()

  fun hasRecordAudioPermission(activity: Activity): Boolean {
    return ScreenApiCompat.hasRecordAudioPermission(activity)
  }

  /**
   * The answer arrives in the host's onRequestPermissionsResult under this request code, 52002 by
   * default.
   */
  fun requestRecordAudioPermission(activity: Activity, requestCode: Int = REQUEST_CODE_RECORD_AUDIO) {
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
  }

  /**
   * 在宿主 Activity 的 onCreate 中注册录屏宿主。
   */
  fun attachScreenRecordHost(activity: Activity) {
    ScreenRecordLauncher.attach(activity)
  }

  fun detachScreenRecordHost(activity: Activity) {
    ScreenRecordLauncher.detach(activity)
  }

  /**
   * 在宿主 Activity 的 onActivityResult 中调用，确保录屏授权结果能交给当前流程。
   */
  fun onScreenRecordActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Does nothing when no launcher is attached to this activity.
    ScreenRecordLauncher.of(activity)?.onActivityResult(requestCode, resultCode, data)
  }

  fun startScreenRecord(
    activity: Activity,
    savePath: String,
    recordAudio: Boolean = false,
    onStart: (success: Boolean, error: String?) -> Unit = { _, _ -> },
    onComplete: (success: Boolean, path: String?, error: String?) -> Unit
  ) {
    // Only one recording at a time; a rejection goes to onStart, and onComplete is not called.
    if (ScreenRecordService.isRecording()) {
      mainHandler.post { onStart(false, "录屏已在进行中") }
      return
    }
    val launcher = ScreenRecordLauncher.of(activity)
    if (launcher == null) {
      mainHandler.post { onStart(false, "请先在 Activity.onCreate 中调用 ScreenUtil.attachScreenRecordHost(activity)") }
      return
    }
    launcher.start(savePath, recordAudio, onStart, onComplete)
  }

  internal fun storeRecordCallbacks(
    onStart: (success: Boolean, error: String?) -> Unit,
    onComplete: (success: Boolean, path: String?, error: String?) -> Unit
  ) {
    recordStartCallback = onStart
    recordCompleteCallback = onComplete
    // Both completion references point to the same callback.
    pendingRecordComplete.set(onComplete)
  }

  fun stopScreenRecord() {
    if (!ScreenRecordService.isRecording()) {
      // With nothing recording, any stored completion callback gets a failure, and all callbacks
      // are cleared right away.
      val cb = recordCompleteCallback ?: pendingRecordComplete.get()
      mainHandler.post { cb?.invoke(false, null, "当前未在录屏") }
      clearRecordCallbacks()
      return
    }
    val ctx = UTSAndroid.getAppContext()
    if (ctx == null) {
      notifyRecordComplete(false, null, "Application 未初始化，无法停止录屏")
      return
    }
    // Stopping is only requested here through the service intent; no completion callback is
    // invoked by this method.
    val stopIntent = Intent(ctx, ScreenRecordService::class.java).apply {
      action = ScreenRecordService.ACTION_STOP
    }
    ctx.startService(stopIntent)
  }

  fun cancelScreenRecord(activity: Activity) {
    if (ScreenRecordService.isRecording()) {
      val ctx = UTSAndroid.getAppContext()
      if (ctx == null) {
        notifyRecordCancelled("Application 未初始化，无法取消录屏")
        return
      }
      ctx.startService(Intent(ctx, ScreenRecordService::class.java).apply {
        action = ScreenRecordService.ACTION_CANCEL
      })
      return
    }

    val launcher = ScreenRecordLauncher.of(activity)
    // When a start flow is still pending, cancelPending reports true and handles the cancellation
    // itself.
    if (launcher != null && launcher.cancelPending()) {
      return
    }

    val cb = recordCompleteCallback ?: pendingRecordComplete.get()
    // Here the clearing happens inside the posted block, after the callback has run.
    mainHandler.post {
      cb?.invoke(false, null, "当前未在录屏")
      clearRecordCallbacks()
    }
  }

  internal fun notifyRecordStarted(path: String) {
    mainHandler.post {
      // The start callback gets success with no error; the path is not passed on.
      recordStartCallback?.invoke(true, null)
      recordStartCallback = null
    }
  }

  internal fun notifyRecordStartFailed(error: String) {
    // On start failure the held projection and launcher flow are cleared first, and only onStart
    // is told; the completion callback is dropped without being invoked.
    MediaProjectionHolder.clear()
    ScreenRecordLauncher.clearFlow()
    mainHandler.post {
      recordStartCallback?.invoke(false, error)
      recordStartCallback = null
      recordCompleteCallback = null
      pendingRecordComplete.set(null)
    }
  }

  internal fun notifyRecordComplete(success: Boolean, path: String?, error: String?) {
    mainHandler.post {
      // getAndSet on the fallback keeps the pending callback from firing twice.
      val cb = recordCompleteCallback ?: pendingRecordComplete.getAndSet(null)
      cb?.invoke(success, path, error)
      clearRecordCallbacks()
    }
  }

  internal fun notifyRecordCancelled(message: String = "已取消录屏") {
    mainHandler.post {
      val cb = recordCompleteCallback ?: pendingRecordComplete.getAndSet(null)
      cb?.invoke(false, null, message)
      clearRecordCallbacks()
    }
  }

  /**
   * Resets all three references so a later recording starts with no stale callbacks.
   */
  private fun clearRecordCallbacks() {
    recordStartCallback = null
    recordCompleteCallback = null
    pendingRecordComplete.set(null)
  }
}
