/*
 * Keeps FLAG_SECURE on activity windows in step with one process-wide switch, so the system treats
 * those windows as secure and keeps them out of screenshots and screen capture. enable and disable
 * flip the switch and update the given activity at once, while the WithoutActivity variants only
 * flip it. The callbacks that install registers on the Application apply the flag on create, start
 * and resume, and resume is the only lifecycle point that also clears it.
 */
package uts.sdk.modules.screenshot

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.WindowManager

object AntiScreenshotManager {
	@Volatile
	private var enabled = false

	private var lifecycleInstalled = false

	private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks =
		object : BaseActivityLifecycleCallbacks() {
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
				if (enabled) applyToActivity(activity)
			}

			override fun onActivityStarted(activity: Activity) {
				if (enabled) applyToActivity(activity)
			}

			override fun onActivityResumed(activity: Activity) {
				syncActivity(activity)
			}
		}

	@JvmStatic
	fun install(context: Context) {
		val appContext = context.applicationContext
		// Without an Application context nothing can be registered, so the call does nothing; the
		// repeat check inside the lock keeps two racing callers from registering the callbacks
		// twice.
		if (appContext !is Application || lifecycleInstalled) return
		synchronized(this) {
			if (lifecycleInstalled) return
			appContext.registerActivityLifecycleCallbacks(lifecycleCallbacks)
			lifecycleInstalled = true
		}
	}

	@JvmStatic
	fun isEnabled(): Boolean = enabled

	@JvmStatic
	fun enable(activity: Activity) {
		install(activity)
		enabled = true
		applyToActivity(activity)
	}

	@JvmStatic
	fun disable(activity: Activity) {
		enabled = false
		clearActivity(activity)
	}

	@JvmStatic
	fun enableWithoutActivity(context: Context) {
		install(context)
		enabled = true
	}

	@JvmStatic
	fun disableWithoutActivity() {
		enabled = false
	}

	private fun syncActivity(activity: Activity) {
		if (enabled) {
			applyToActivity(activity)
		} else {
			clearActivity(activity)
		}
	}

	private fun applyToActivity(activity: Activity) {
		activity.runOnUiThread {
			val window = activity.window ?: return@runOnUiThread
			val decorView = window.decorView
			val applyFlag = Runnable {
				window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
			}
			// A decor view that is not yet attached gets the flag on a later main-thread turn
			// through post.
			if (decorView.isAttachedToWindow) {
				applyFlag.run()
			} else {
				decorView.post(applyFlag)
			}
		}
	}

	private fun clearActivity(activity: Activity) {
		activity.runOnUiThread {
			activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
		}
	}
}
