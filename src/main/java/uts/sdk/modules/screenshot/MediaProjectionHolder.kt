/*
 * Holds the latest screen-capture consent (result code and Intent) for a one-time hand-off:
 * setAuthResult replaces any earlier result, takeAuthResult returns it once and then null, and
 * clear drops it.
 */
package uts.sdk.modules.screenshot

import android.content.Intent

/**
 * 暂存 MediaProjection 授权结果
 */
@Suppress("unused")
object MediaProjectionHolder {
    private var resultCode: Int = 0
    private var resultData: Intent? = null
    private var consumed: Boolean = true

    fun setAuthResult(resultCode: Int, data: Intent) {
        clear()
        this.resultCode = resultCode
        this.resultData = data
        this.consumed = false
    }

    /**
     * 取出授权结果，仅首次有效
     */
    fun takeAuthResult(): Pair<Int, Intent>? {
        if (consumed) return null
        val intent = resultData ?: return null
        consumed = true
        return resultCode to intent
    }

    fun clear() {
        consumed = true
        resultData = null
    }

}
