/*
 * Turns plugin calls into ScreenUtil calls and turns ScreenUtil's raw callback arguments into
 * ResultInfo. initScreen must run while an activity exists, because only then does it attach the
 * host and register the destroy and activity-result listeners. Capture and record build
 * timestamped paths under the activity's external files directory. Recording with a microphone
 * first checks or requests RECORD_AUDIO. Delete normalizes the path and reports every outcome
 * through notifyDeleteComplete.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.replace
import io.dcloud.uts.toString

import java.io.File

import uts.sdk.modules.screenshot.ScreenUtil

/**
 * 插件层：封装截屏、录屏调用及回调，与真正实现层（ScreenUtil）解耦。
 */
class ScreenManager private constructor() {

    companion object {
        /**
         * Created lazily on the first getInstance call; every later call returns the same object.
         */
        private var instance: ScreenManager? = null

        fun getInstance(): ScreenManager {
            if (instance == null) {
                instance = ScreenManager()
            }
            return instance!!
        }
    }

    fun initScreen() {
        // The lifecycle hook is installed before the activity check. If no activity exists, no
        // listeners are registered, and initScreen must be called again later.
        installAntiScreenshotLifecycle()

        if (UTSAndroid.getUniActivity() != null) {
            ScreenUtil.attachScreenRecordHost(UTSAndroid.getUniActivity()!!)
        } else {
            console.log("UTSAndroid.getUniActivity()为空不调用attachScreenRecordHost")
            return
        }

        // On destroy, whatever activity is current at that moment is detached; nothing happens if
        // there is none.
        UTSAndroid.onAppActivityDestroy(fun() {
            console.log("onAppActivityDestroy")
            if (UTSAndroid.getUniActivity() == null) {
                console.log("onAppActivityDestroy回调中UTSAndroid.getUniActivity()为空")
                return
            }
            ScreenUtil.detachScreenRecordHost(UTSAndroid.getUniActivity()!!)
        })

        // Every activity result, not only recording ones, is forwarded with the current activity.
        // The request and result codes are cast to Int.
        UTSAndroid.onAppActivityResult(fun(requestCode, resultCode, data) {
            if (UTSAndroid.getUniActivity() == null) {
                console.log("onAppActivityResult回调中UTSAndroid.getUniActivity()为空")
                return
            }
            ScreenUtil.onScreenRecordActivityResult(
                UTSAndroid.getUniActivity()!!,
                requestCode as Int,
                resultCode as Int,
                data
            )
        })
    }

    fun captureScreen(para: CaptureScreenPara) {
        // Requires a current activity (non-null assertion). The file lands at
        // <externalFilesDir>/screenshots/shot_<epoch millis>.png.
        val saveDir = File(UTSAndroid.getUniActivity()!!.getExternalFilesDir(null), "screenshots")
        if (!saveDir.exists()) saveDir.mkdirs()

        val fileName = "shot_${Date.now().toString(10)}.png"
        val savePath = File(saveDir, fileName).absolutePath

        // The ResultInfo carries the path reported by ScreenUtil rather than the requested
        // savePath.
        ScreenUtil.captureScreen(UTSAndroid.getUniActivity()!!, savePath) { success, savedPath, error ->
            val info = ResultInfo(success, savedPath, error)
            para.onComplete(info)
        }
    }

    fun startScreenRecord(para: ScreenRecordPara) {
        val saveDir = File(UTSAndroid.getUniActivity()!!.getExternalFilesDir(null), "screen_records")
        if (!saveDir.exists()) saveDir.mkdirs()

        val fileName = "shot_${Date.now().toString(10)}.mp4"
        // The name becomes record_shot_<epoch millis>.mp4 inside screen_records.
        val savePath = File(saveDir, "record_$fileName").absolutePath

        // A null isMic counts as false, so the microphone is only used on an explicit true.
        var isRecordMic = false
        if (para.isMic != null) {
            isRecordMic = para.isMic!!
        }

        // Permission is checked only when the microphone is wanted. A denial (resolve false) or a
        // rejection both end in onComplete with success false, and onStart never fires.
        if (isRecordMic) {
            val permissionNeed: UTSArray<String> = _uA("android.permission.RECORD_AUDIO")
            val hasPermission = UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissionNeed)

            if (hasPermission) {
                launchScreenRecord(savePath, isRecordMic, para)
            } else {
                requestPermission(permissionNeed)
                    .then(fun(res: Boolean) {
                        if (res) {
                            launchScreenRecord(savePath, isRecordMic, para)
                        } else {
                            console.log("插件内部打印：用户拒绝了麦克风权限，请前往应用设置打开")
                            para.onComplete(ResultInfo(false, null, "用户拒绝了麦克风权限，请前往应用设置打开"))
                        }
                    }, fun(_: Any?) {
                        para.onComplete(ResultInfo(false, null, "用户拒绝了麦克风权限，请前往应用设置打开"))
                    })
            }
        } else {
            launchScreenRecord(savePath, isRecordMic, para)
        }
    }

    private fun launchScreenRecord(savePath: String, isRecordMic: Boolean, para: ScreenRecordPara) {
        val activity = UTSAndroid.getUniActivity()
        // If the activity is gone, for example by the time permission is granted, neither callback
        // fires.
        if (activity == null) {
            return
        }
        ScreenUtil.startScreenRecord(activity, savePath, isRecordMic,
            fun(success: Boolean, error: String?) {
                // Start results never carry a path; only the completion callback gets savedPath.
                val info = ResultInfo(success, null, error)
                para.onStart?.let { f -> f(info) }
            },
            fun(success: Boolean, savedPath: String?, error: String?) {
                val info = ResultInfo(success, savedPath, error)
                para.onComplete(info)
            }
        )
    }

    /**
     * 申请权限：成功回调按是否全部授予 resolve(true/false)，失败回调以其权限列表 reject。
     */
    private fun requestPermission(permissionNeed: UTSArray<String>): UTSPromise<Boolean> {
        return UTSPromise<Boolean>(fun(resolve, reject) {
                UTSAndroid.requestSystemPermission(
                UTSAndroid.getUniActivity()!!, permissionNeed,
                    { allRight: Boolean, _doNotAsk: UTSArray<String> ->
                    if (allRight) {
                        resolve(true)
                    } else {
                        resolve(false)
                    }
                },
                    { _allRight: Boolean, doNotAskList: UTSArray<String> ->
                    reject(doNotAskList)
                }
            )
        })
    }

    fun stopScreenRecord() {
        // When nothing is recording, stopping only logs, and no callback is invoked.
        if (!ScreenUtil.isRecording()) {
            console.log("插件内部打印：当前未在录屏！")
            return
        }
        ScreenUtil.stopScreenRecord()
    }

    fun cancelScreenRecord() {
        // Cancelling needs a live activity; this method itself reports nothing to the caller.
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
            console.log("插件内部打印：Activity 为空，无法取消录屏")
            return
        }
        ScreenUtil.cancelScreenRecord(activity)
    }

    /**
     * 根据路径删除本地文件。
     * 支持 file:// 前缀或纯文件路径。
     */
    fun deleteResource(para: DeleteResourcePara) {
        // An empty path, a missing file, a directory and a failed delete each report success false
        // with a distinct error text. A successful delete reports true with a null error.
        val path = normalizeResourcePath(para.filePath)
        if (path == "") {
            notifyDeleteComplete(para, false, "路径无效")
            return
        }
        val file = File(path)
        if (!file.exists()) {
            notifyDeleteComplete(para, false, "文件不存在")
            return
        }
        if (file.isDirectory) {
            notifyDeleteComplete(para, false, "不支持删除目录")
            return
        }
        if (file.delete()) {
            notifyDeleteComplete(para, true, null)
        } else {
            notifyDeleteComplete(para, false, "删除失败")
        }
    }

    private fun normalizeResourcePath(path: String?): String {
        if (path == null || path == "") {
            return ""
        }
        if (path.startsWith("file://")) {
            return path.replace("file://", "")
        }
        return path
    }

    private fun notifyDeleteComplete(para: DeleteResourcePara, success: Boolean, error: String?) {
        // A null callback turns every outcome into a silent no-op.
        if (para.onComplete == null) {
            return
        }
        // Delete results never carry a savedPath.
        val info = ResultInfo(success, null, error)
        para.onComplete!!(info)
    }
}
