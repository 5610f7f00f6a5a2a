// Stand-in for the uni-app runtime (io.dcloud.uts): the host's activity, which becomes the current
// UTSAndroid.getUniActivity() once created and forwards its results and its destroy to UTSAndroid.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.activityCreated(this)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.permissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        UTSAndroid.activityDestroyed(this)
        super.onDestroy()
    }
}
