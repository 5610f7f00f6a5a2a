/*
 * Outcome handed to every callback: a success flag, the saved path (null for deletes and record
 * start), and error text.
 */
package uts.sdk.modules.ytScreenshot

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ResultInfo (
 @JsonNotNull
  var success: Boolean = false, var savedPath: String? = null, var error: String? = null
) : UTSObject() {

}
