/*
 * Checks that anti-screenshot, once on, reaches activities opened afterward, and that turning it
 * off clears the current window at once. The host's first activity is destroyed before anti-on, so
 * the later windows get the flag only through the lifecycle hook.
 */
package uts.sdk.modules.ytScreenshot

import example.Host
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alone in its class: the lifecycle is installed once per process, on the first Application. */
@RunWith(RobolectricTestRunner::class)
class AntiScreenshotLifecycleTest {
    @Test
    fun reachesLaterActivitiesAndClearsOthersOnResume() {
        val host = Host()
        host.controller.destroy()
        host.step("anti-on")
        host.step("open")
        val first = host.controller
        assertTrue(host.isSecure(first.get()))
        host.step("open")
        assertTrue(host.isSecure(host.activity))
        host.step("anti-off")
        assertFalse(host.isSecure(host.activity))
        // Turning it off touches only the current activity, so the earlier one keeps the flag.
        assertTrue(host.isSecure(first.get()))
        first.pause().resume()
        host.settle()
        // The earlier activity is cleared only when it resumes again.
        assertFalse(host.isSecure(first.get()))
    }
}
