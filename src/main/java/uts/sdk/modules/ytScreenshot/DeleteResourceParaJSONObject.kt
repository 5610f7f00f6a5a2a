/*
 * JS-facing delete argument that deleteResourceByJs converts; filePath is lateinit, and onComplete
 * may stay null.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class DeleteResourceParaJSONObject : UTSJSONObject() {
  lateinit var filePath: String;
  var onComplete: UTSCallback? = null;
}
