// Stand-in for the uni-app runtime (io.dcloud.uts), which no registry serves: only the members
// that the plug-in calls. The app that loads the plug-in brings the real runtime; the jar leaves this out.
package io.dcloud.uts

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object UTSAndroid {
    private var appContext: Application? = null
    private var uniActivity: Activity? = null
    private val destroyHooks = mutableListOf<() -> Unit>()
    private val resultHooks = mutableListOf<(requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()
    private val permissionRequests =
        mutableMapOf<Int, Pair<(Boolean, UTSArray<String>) -> Unit, (Boolean, UTSArray<String>) -> Unit>>()
    private var nextPermissionRequestCode = 0x5A00

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun onAppActivityDestroy(callback: () -> Unit) {
        destroyHooks.add(callback)
    }

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultHooks.add(callback)
    }

    fun checkSystemPermissionGranted(context: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Asks Android; when the answer comes back, success gets (all granted, the granted ones) if any
     * was granted, else failure gets (false, the denied ones).
     */
    fun requestSystemPermission(
        context: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        failure: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        val requestCode = nextPermissionRequestCode++
        permissionRequests[requestCode] = success to failure
        context.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    internal fun activityCreated(activity: Activity) {
        // The runtime lives as long as the app's process: a new Application starts it afresh.
        if (appContext !== activity.application) {
            appContext = activity.application
            destroyHooks.clear()
            resultHooks.clear()
            permissionRequests.clear()
        }
        uniActivity = activity
    }

    internal fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultHooks.toList().forEach { it(requestCode, resultCode, data) }
    }

    internal fun permissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val (success, failure) = permissionRequests.remove(requestCode) ?: return
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
        }
        // failure always gets false for doNotAskAgain in this stub, where the uni-app runtime
        // reports whether the user chose not to be asked again.
        if (granted.isNotEmpty()) success(denied.isEmpty(), granted) else failure(false, denied)
    }

    internal fun activityDestroyed(activity: Activity) {
        destroyHooks.toList().forEach { it() }
        if (uniActivity === activity) uniActivity = null
    }
}
