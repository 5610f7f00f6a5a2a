/*
 * Typed recording request with an optional microphone flag (null means none), an optional start
 * callback and a required completion callback.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.UTSObject

open class ScreenRecordPara (
  var isMic: Boolean? = null, var onStart: ((info: ResultInfo) -> Unit)? = null,  var onComplete: (info: ResultInfo) -> Unit
) : UTSObject() {}
