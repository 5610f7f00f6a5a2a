/*
 * Top-level functions form the plugin's callable API and share one ScreenManager instance.
 * Capture, record, stop, cancel and delete all go to that manager. The anti-screenshot toggles
 * call AntiScreenshotManager directly, choosing an activity or app-context variant. Each ByJs
 * variant unwraps a UTSJSONObject argument and wraps its UTSCallback fields in Kotlin lambdas,
 * building a typed Para object before delegating.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.UTSAndroid

import uts.sdk.modules.screenshot.AntiScreenshotManager

/**
 * Fetched once when the file loads, so every wrapper below talks to the same singleton.
 */
val screenManager = ScreenManager.getInstance()

/**
 * If there is no app context this silently does nothing.
 */
fun installAntiScreenshotLifecycle() {
    val ctx = UTSAndroid.getAppContext()
    if (ctx != null) {
        AntiScreenshotManager.install(ctx)
    }
}

fun initScreen() {
    screenManager.initScreen()
}

/**
 * With a live activity, protection is enabled on it directly. Otherwise the lifecycle hook is
 * installed first and the app-context variant is used. If neither context exists, nothing happens
 * and no error is reported.
 */
fun onAntiScreenshot() {
    val ctx = UTSAndroid.getUniActivity()
    if (ctx != null) {
        AntiScreenshotManager.enable(ctx)
    } else {
        installAntiScreenshotLifecycle()
        val appCtx = UTSAndroid.getAppContext()
        if (appCtx != null) {
            AntiScreenshotManager.enableWithoutActivity(appCtx)
        }
    }
}

/**
 * Unlike enabling, the fallback path here does not install the lifecycle hook.
 */
fun offAntiScreenshot() {
    val ctx = UTSAndroid.getUniActivity()
    if (ctx != null) {
        AntiScreenshotManager.disable(ctx)
    } else {
        AntiScreenshotManager.disableWithoutActivity()
    }
}

fun captureScreen(para: CaptureScreenPara) {
    screenManager.captureScreen(para)
}

fun startScreenRecord(para: ScreenRecordPara) {
    screenManager.startScreenRecord(para)
}

fun stopScreenRecord() {
    screenManager.stopScreenRecord()
}

fun cancelScreenRecord() {
    screenManager.cancelScreenRecord()
}
fun deleteResource(para: DeleteResourcePara) {
    screenManager.deleteResource(para)
}

fun initScreenByJs() {
    initScreen()
}

fun onAntiScreenshotByJs() {
    onAntiScreenshot()
}

fun offAntiScreenshotByJs() {
    offAntiScreenshot()
}

/**
 * The JS callback is only reached through this lambda. Reading an unset lateinit onComplete throws
 * UninitializedPropertyAccessException.
 */
fun captureScreenByJs(para: CaptureScreenParaJSONObject) {
    captureScreen(CaptureScreenPara(fun(info: ResultInfo) {
        para.onComplete.invoke(info)
    }))
}

/**
 * A null isMic is passed through unchanged and later treated as no microphone; onStart is invoked
 * only if the caller supplied one.
 */
fun startScreenRecordByJs(para: ScreenRecordParaJSONObject) {
    startScreenRecord(
        ScreenRecordPara(
            isMic = para.isMic,
            onStart = fun(info: ResultInfo) {
                para.onStart?.invoke(info)
            },
            onComplete = fun(info: ResultInfo) {
                para.onComplete.invoke(info)
            }
        )
    )
}

fun stopScreenRecordByJs() {
    stopScreenRecord()
}

fun cancelScreenRecordByJs() {
    cancelScreenRecord()
}

/**
 * A non-null lambda is always passed, so notifyDeleteComplete never skips for JS callers, while
 * the JS callback itself fires only when it was set.
 */
fun deleteResourceByJs(para: DeleteResourceParaJSONObject) {
    deleteResource(
        DeleteResourcePara(
            para.filePath,
            onComplete = fun(info: ResultInfo) {
                para.onComplete?.invoke(info)
            }
        )
    )
}
