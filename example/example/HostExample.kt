// The start: plays the app's JavaScript side (the …ByJs calls with their JSON parameter objects) and
// Android's part (the user's answers to the dialogs, running the service that the plug-in started).
// mvn -B test -Dtest=HostExample -Dsteps=init,record,grant,stop
package example

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.view.WindowManager
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity.IntentForResult
import uts.sdk.modules.screenshot.ScreenRecordService
import uts.sdk.modules.ytScreenshot.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    @Test
    fun tour() {
        // The -Dsteps system property replaces this default tour. Each comma-separated name is one
        // Host.step, and the steps run in order.
        val steps = System.getProperty("steps")
            ?: "init,record-mic,grant-mic,grant,stop,delete:last,anti-on,open,anti-off,capture,delete:last"
        val host = Host()
        // Spaces around each name are trimmed, so "init, record" works as well as "init,record".
        steps.split(",").forEach { host.step(it.trim()) }
    }
}

/** What the app and Android do around the plug-in; the tests drive the plug-in through it too. */
class Host {
    /** Each callback the plug-in called, as "name" to the ResultInfo it got. */
    val results = mutableListOf<Pair<String, ResultInfo>>()
    /**
     * The activity is opened when the Host is built, so HostActivity.onCreate has already made it
     * UTSAndroid's current activity. The open step replaces it, but the old activity is not
     * destroyed and stays alive.
     */
    var controller: ActivityController<HostActivity> = openActivity()
        private set
    /**
     * This is always the current controller's activity, so after an open step it names the new
     * one.
     */
    val activity: HostActivity get() = controller.get()
    /** What Android's dialog hands back with a grant; null plays a grant that carries none. */
    var projectionToken: ProjectionToken? = ProjectionToken()
    /** The service that the plug-in started, while Android runs it. */
    var service: ServiceController<ScreenRecordService>? = null
        private set
    /**
     * These are the start ids handed to onStartCommand, counting 1, 2, 3 across every start in
     * this Host.
     */
    private var serviceStarts = 0
    /**
     * Holds dialogs drained from the activity but not yet answered. takeDialog pulls in every
     * pending dialog at once, so a dialog of the other kind waits here for its own answer step.
     */
    private val dialogs = mutableListOf<IntentForResult>()

    /**
     * Each name plays one move of the app or of Android. An unknown name throws
     * IllegalArgumentException before settle runs.
     */
    fun step(step: String) {
        println(step)
        when {
            step == "init" -> initScreenByJs()
            step == "anti-on" -> onAntiScreenshotByJs()
            step == "anti-off" -> offAntiScreenshotByJs()
            // Dialogs still pending belonged to the previous activity, so they are dropped along
            // with it.
            step == "open" -> controller = openActivity().also { dialogs.clear() }
            step == "capture" -> captureScreenByJs(CaptureScreenParaJSONObject().apply { onComplete = callback("onComplete") })
            step == "record" || step == "record-mic" -> startScreenRecordByJs(ScreenRecordParaJSONObject().apply {
                // Only record-mic asks for the microphone; plain record starts without it.
                isMic = step == "record-mic"
                onStart = callback("onStart")
                onComplete = callback("onComplete")
            })
            step == "grant-mic" || step == "deny-mic" -> answerPermissions(step == "grant-mic")
            step == "grant" || step == "deny" -> answerCaptureDialog(step == "grant")
            step == "stop" -> stopScreenRecordByJs()
            step == "cancel" -> cancelScreenRecordByJs()
            step.startsWith("delete:") -> {
                // delete:last takes the newest saved path, and with none the plug-in gets an empty
                // path. Any other suffix is used as given, so delete:/tmp/a.png deletes that path.
                val path = step.removePrefix("delete:").let { if (it == "last") lastSavedPath() else it }
                deleteResourceByJs(DeleteResourceParaJSONObject().apply { filePath = path ?: ""; onComplete = callback("onComplete") })
            }
            else -> throw IllegalArgumentException("unknown step $step")
        }
        // Every step ends by running queued main-thread work and service starts, so its callbacks
        // have fired before the next step reads results.
        settle()
        if (step.startsWith("anti") || step == "open") println("  FLAG_SECURE=${isSecure(activity)}")
    }

    /**
     * Kotlin ranks the infix and above !=, so this tests (flags and FLAG_SECURE) != 0. Flags that
     * hold FLAG_SECURE among other bits still give true.
     */
    fun isSecure(activity: Activity): Boolean =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    /**
     * Gives null when no callback so far has carried a savedPath.
     */
    fun lastSavedPath(): String? = results.lastOrNull { it.second.savedPath != null }?.second?.savedPath

    /** Runs what is queued on the main thread and each service start the plug-in asked for. */
    fun settle() {
        val app = RuntimeEnvironment.getApplication()
        // Loops because a started service may post more main-thread work or start another service.
        // The loop ends only when idling leaves no service intent waiting.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // A service that called stopSelf is destroyed and forgotten here, so the next intent
            // builds and creates a fresh one.
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
            val intent = shadowOf(app).nextStartedService ?: break
            // A service that is still running gets the new intent without a second create.
            val running = service ?: Robolectric.buildService(ScreenRecordService::class.java, intent).create()
            service = running
            running.withIntent(intent).startCommand(0, ++serviceStarts)
        }
    }

    /**
     * setup takes the activity through create, start and resume, so HostActivity.onCreate has
     * registered it with UTSAndroid before it is returned.
     */
    private fun openActivity() = Robolectric.buildActivity(HostActivity::class.java).setup()

    /** The dialogs that the current activity opened and that are not answered yet. */
    private fun takeDialog(permissions: Boolean): IntentForResult? {
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach { dialogs.add(it) }
        // Permission requests are told apart by their action, and any other dialog counts as the
        // screen-capture one. The oldest matching dialog is answered first.
        return dialogs.firstOrNull { (it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) == permissions }
            ?.also { dialogs.remove(it) }
    }

    /** Android's permission dialog: the answer comes back as the dialog's activity result. */
    private fun answerPermissions(grant: Boolean) {
        // With no pending permission dialog, the step does nothing.
        val request = takeDialog(permissions = true) ?: return
        // The !! throws when the request carries no permission names.
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Granting or denying in the shadow application first makes later checkSelfPermission
        // calls agree with the answer.
        if (grant) app.grantPermissions(*names) else app.denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every name gets the same result, so two granted names give PERMISSION_GRANTED twice in
        // the results array.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** Android's screen-capture dialog: a grant carries the projection token, as Android's dialog does. */
    private fun answerCaptureDialog(grant: Boolean) {
        val request = takeDialog(permissions = false) ?: return
        // When projectionToken is null, the bundle holds a null binder, which plays a grant that
        // carries no projection.
        val data = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projectionToken?.asBinder()) })
        // A denial returns RESULT_CANCELED with no data at all.
        if (grant) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        else shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    }

    /**
     * Each call is recorded under its name, so results keeps the order in which the plug-in called
     * back.
     */
    private fun callback(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            // The first argument must be a ResultInfo, or the cast throws.
            val info = args[0] as ResultInfo
            results.add(name to info)
            // File.length gives 0 for a path with no file behind it, so a missing file prints as 0
            // bytes.
            val size = info.savedPath?.let { " (${File(it).length()} bytes)" } ?: ""
            println("  $name: success=${info.success} savedPath=${info.savedPath}$size error=${info.error}")
            return null
        }
    }
}

/** Android's projection token; Android calls the projection's onStop when it ends it, as stop() does here. */
class ProjectionToken : IMediaProjection.Stub() {
    /**
     * Only one callback is kept, because start and registerCallback each replace it.
     */
    private var callback: IMediaProjectionCallback? = null

    override fun start(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    /**
     * Does nothing until a callback is set. After that it plays Android ending the projection,
     * which is how the interruption test ends a recording.
     */
    override fun stop() {
        callback?.onStop()
    }

    override fun registerCallback(callback: IMediaProjectionCallback) {
        this.callback = callback
    }

    override fun unregisterCallback(callback: IMediaProjectionCallback) {}
    /**
     * The token projects plain video only; it refuses audio and secure video.
     */
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun setLaunchCookie(launchCookie: ActivityOptions.LaunchCookie?) {}
    override fun getTaskId() = -1
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}
