/*
 * JS-facing recording argument that startScreenRecordByJs maps; only onComplete is required, while
 * isMic and onStart default to null.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ScreenRecordParaJSONObject : UTSJSONObject() {
        var isMic: Boolean?= null;
        var onStart: UTSCallback? = null;
        lateinit var onComplete: UTSCallback;
}
