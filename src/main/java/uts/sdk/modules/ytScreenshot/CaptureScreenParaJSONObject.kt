/*
 * JS-facing capture argument; captureScreenByJs reads onComplete, so it must be set beforehand.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CaptureScreenParaJSONObject : UTSJSONObject() {
      lateinit var onComplete: UTSCallback;
}
