/*
 * Typed delete request with a JsonNotNull filePath and an optional completion callback that
 * receives ResultInfo.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DeleteResourcePara (
 @JsonNotNull
  var filePath: String, var onComplete: ((info: ResultInfo) -> Unit)? = null
) : UTSObject() {}
