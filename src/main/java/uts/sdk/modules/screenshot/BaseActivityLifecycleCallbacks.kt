/*
 * Once registered on an Application, it receives every activity's lifecycle events, and each event
 * that a subclass does not override is dropped without any effect.
 */
package uts.sdk.modules.screenshot

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 空实现的 ActivityLifecycleCallbacks，子类只覆写需要的回调。
 */
open class BaseActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
