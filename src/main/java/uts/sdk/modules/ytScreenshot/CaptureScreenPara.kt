/*
 * Typed capture request holding the required callback that receives the screenshot's ResultInfo.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.UTSObject

open class CaptureScreenPara (
 var onComplete: (info: ResultInfo) -> Unit
) : UTSObject() {}
