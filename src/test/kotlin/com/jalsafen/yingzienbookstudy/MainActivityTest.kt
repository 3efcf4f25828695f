/*
 * Drives MainActivity's channels as the Dart side would, through the engine's messenger, and
 * checks each reply and the intents, orientation and keyboard state left behind. Before every test
 * a fresh activity is built. The call helper sends one method call and idles the main looper, and
 * started takes the next started intent off the shadow's queue. The ink checks depend on download
 * state that the model manager keeps for the whole process, so each test uses its own model tag.
 */
package com.jalsafen.yingzienbookstudy

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import java.io.File
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        // setup() runs create, start and resume, so each test starts with a newly made and
        // configured engine.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls as the Dart side does and runs the tasks due; the list keeps every reply, later ones too. */
    private fun call(channel: String, method: String, arguments: Any? = null): List<Any?> {
        // The list is returned live, not copied, so a reply the handler posts with a delay lands
        // in it after call returns; the keyboard test relies on this.
        val replies = mutableListOf<Any?>()
        activity.flutterEngine.dartExecutor.binaryMessenger.invokeMethod(channel, method, arguments,
            object : MethodChannel.Result {
                override fun success(result: Any?) { replies += result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    replies += "error $errorCode"
                }
                override fun notImplemented() { replies += "notImplemented" }
            })
        // idle runs only the tasks due now, and delayed ones wait for idleFor.
        looper.idle()
        return replies
    }

    /**
     * Takes the intent off the queue, so a second call returns the next intent, or null.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun umengAnswersWhatTheSdkGives() {
        // The real SDK is there; with no UMID from Umeng's servers it gives null.
        Class.forName("com.umeng.commonsdk.UMConfigure").getMethod("getUMIDString", Context::class.java)
        assertEquals(listOf(null), call("yz_enbook/umeng", "getUmid"))
        // The expected reply means this channel answers getOaid with notImplemented.
        assertEquals(listOf("notImplemented"), call("yz_enbook/umeng", "getOaid"))
    }

    @Test
    fun setOrientationLocksTheScreenOrRepliesWhyNot() {
        val kinds = mapOf(
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "unspecified" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        )
        // mapOf keeps insertion order, so unspecified is the value set last.
        for ((kind, orientation) in kinds) {
            assertEquals(listOf(null), call("yz_enbook/app_settings", "setOrientation", kind))
            assertEquals(orientation, activity.requestedOrientation)
        }
        // An unknown kind is not an error reply: it succeeds with a message naming the kind, and
        // the orientation stays at the unspecified value set last.
        assertEquals(listOf("unknown orientation: sideways"), call("yz_enbook/app_settings", "setOrientation", "sideways"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun openAppSettingsStartsThisAppsDetails() {
        assertEquals(listOf(true), call("yz_enbook/app_settings", "openAppSettings"))
        val intent = started()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:com.jalsafen.yingzienbookstudy", intent.dataString)
        // assertEquals on the whole flags value means NEW_TASK must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installPermissionFollowsThePackageManagerAndOpensItsPage() {
        assertEquals(listOf(false), call("yz_enbook/app_update", "canInstallPackages"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // finally puts the refusal back even if the assertion fails.
        try {
            assertEquals(listOf(true), call("yz_enbook/app_update", "canInstallPackages"))
        } finally {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        }
        assertEquals(listOf(true), call("yz_enbook/app_update", "openInstallPermissionSettings"))
        val intent = started()
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.action)
        assertEquals("package:com.jalsafen.yingzienbookstudy", intent.dataString)
    }

    // FileProvider keeps the paths it first read for the whole process, while Robolectric gives each
    // test new directories: every call that reaches it stays in this one test.
    @Test
    fun installApkHandsSharedFilesToTheInstallerAndRefusesOthers() {
        val apk = File(activity.cacheDir, "update/app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // The installer gets a content URI from the app's file provider, and a file under cacheDir
        // appears in it under the 'cache' path.
        assertEquals(listOf(true), call("yz_enbook/app_update", "installApk", mapOf("path" to apk.path)))
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.jalsafen.yingzienbookstudy.fileprovider/cache/update/app.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Both flags and nothing else: the installer may read the URI, and it opens in a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        val files = File(activity.filesDir, "app.apk").apply { writeText("apk") }
        assertEquals(listOf(true), call("yz_enbook/app_update", "installApk", mapOf("path" to files.path)))
        assertEquals("content://com.jalsafen.yingzienbookstudy.fileprovider/files/app.apk", started().dataString)

        val outside = File(activity.getExternalFilesDir(null), "app.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // Each of these is refused with false: an empty path, a missing file in the cache, and an
        // existing file outside the cache and files directories.
        for (path in listOf("", File(activity.cacheDir, "missing.apk").path, outside.path)) {
            assertEquals(listOf(false), call("yz_enbook/app_update", "installApk", mapOf("path" to path)))
        }
        // The two accepted installs' intents were already taken, so null shows that the refusals
        // started nothing.
        assertNull(started())
    }

    @Test
    fun devicePostureEmitsAfterThreeAgreeingSamplesOnlyOnChange() {
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        sensors.addSensor(accelerometer)
        val events = mutableListOf<Any?>()
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        }
        fun tilt(vararg degrees: Int) = degrees.forEach {
            val a = Math.toRadians(it.toDouble())
            // Gravity of 9.8 is split by the angle: 0 degrees gives x=0, y=9.8; 90 gives x=-9.8, y
            // about 0; 180 gives y=-9.8.
            val values = floatArrayOf((-9.8 * sin(a)).toFloat(), (9.8 * cos(a)).toFloat(), 0f)
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build())
        }
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.listen("yz_enbook/device_posture", null, sink)
        tilt(90, 45, 270, 330)
        assertEquals(emptyList<Any?>(), events) // transition angles neither count nor break the streak
        tilt(100, 80, 110)
        assertEquals(listOf("landscape"), events) // once, not again for the same posture
        // 0 and 180 count as portrait and 95 resets the streak. Then 10 and 350 make only two
        // portrait samples, so nothing fires until 200 below makes three.
        tilt(0, 180, 95, 10, 350)
        assertEquals(listOf("landscape"), events) // a landscape sample restarts the portrait streak
        tilt(200)
        assertEquals(listOf("landscape", "portrait"), events)
        messenger.cancel("yz_enbook/device_posture", null)
        // After cancel no event arrives, even from three agreeing landscape samples.
        tilt(90, 91, 92)
        assertEquals(listOf("landscape", "portrait"), events)
        // A new listen forgets the last posture: portrait is sent again although it was the last
        // one emitted.
        messenger.listen("yz_enbook/device_posture", null, sink)
        tilt(0, 5, 355)
        assertEquals(listOf("landscape", "portrait", "portrait"), events)
    }

    @Test
    fun digitalInkModelsDownloadAndReportTheirState() {
        val model = mapOf("model" to "en-GB")
        assertEquals(listOf(false), call("yz_enbook/digital_ink", "checkModel", model))
        // downloadModel accepts a wifi flag and replies with the string 'success', not true.
        assertEquals(listOf("success"), call("yz_enbook/digital_ink", "downloadModel", model + ("wifi" to true)))
        assertEquals(listOf(true), call("yz_enbook/digital_ink", "checkModel", model))
        // Every method replies with the digital_ink_error code, both for a tag outside the known
        // list and for a call with no model at all.
        for (method in listOf("downloadModel", "checkModel", "recognize")) {
            for (arguments in listOf(mapOf("model" to "xx-YY"), emptyMap())) {
                assertEquals(listOf("error digital_ink_error"), call("yz_enbook/digital_ink", method, arguments))
            }
        }
    }

    /**
     * Pairs the numbers into points, each at time 0: stroke(0, 0, 4, 0) gives the points (0,0) and
     * (4,0).
     */
    private fun stroke(vararg xy: Number) = mapOf("points" to xy.toList().chunked(2).map { (x, y) -> mapOf("x" to x, "y" to y, "t" to 0) })

    @Test
    fun recognizeReadsTheInkOnceTheModelIsDownloaded() {
        // Five points ending 1 away from where they started; the square's size is 10, so the gap
        // is under a quarter of it and the stroke reads as 'o'.
        val loop = stroke(0, 0, 10, 0, 10, 10, 0, 10, 0, 1)
        val ink = mapOf("strokes" to listOf(loop, stroke(20, 0, 20, 30)))
        assertEquals(listOf("error digital_ink_error"), call("yz_enbook/digital_ink", "recognize", mapOf("model" to "ja", "ink" to ink)))
        call("yz_enbook/digital_ink", "downloadModel", mapOf("model" to "ja"))
        // The second stroke is 30 high and 0 wide, an upright 'l'. The candidate carries no score,
        // yet the reply gives 0.0.
        assertEquals(listOf(listOf(mapOf("text" to "ol", "score" to 0.0))),
            call("yz_enbook/digital_ink", "recognize", mapOf("model" to "ja", "ink" to ink)))
    }

    @Test
    fun recognizeSkipsMalformedInkAndPassesTheWritingArea() {
        call("yz_enbook/digital_ink", "downloadModel", mapOf("model" to "ko"))
        fun recognize(ink: Any?, context: Any? = null) =
            call("yz_enbook/digital_ink", "recognize", mapOf("model" to "ko", "ink" to ink, "context" to context))
        // Missing ink, or ink with no strokes, gives an empty candidate list rather than an error.
        assertEquals(listOf(emptyList<Any>()), recognize(null))
        assertEquals(listOf(emptyList<Any>()), recognize(mapOf("strokes" to emptyList<Any>())))
        // A point without x is dropped, one without t kept; a stroke that isn't a map is skipped.
        val flat = mapOf("points" to listOf(mapOf("x" to 0, "y" to 0), mapOf("y" to 50), mapOf("x" to 30.5, "y" to 2)))
        // The kept points span 30.5 across and 2 down, which is flat enough for '-'.
        assertEquals(listOf(listOf(mapOf("text" to "-", "score" to 0.0))), recognize(mapOf("strokes" to listOf("x", flat))))
        val dash = mapOf("strokes" to listOf(stroke(0, 0, 4, 0)))
        val area = { w: Int -> mapOf("preContext" to "a", "writingArea" to mapOf("width" to w, "height" to 100)) }
        // Height 100 makes the dot limit 100/20 = 5, and the dash is only 4 long, so it reads as
        // '.'.
        assertEquals(listOf(listOf(mapOf("text" to ".", "score" to 0.0))), recognize(dash, area(300)))
        // The expected '-' shows that a writing area of width 0 is not applied, so the dash is
        // read by its shape alone.
        assertEquals(listOf(listOf(mapOf("text" to "-", "score" to 0.0))), recognize(dash, area(0)))
    }

    @Test
    fun imeCallsReplyOnceWithWhatTheInputMethodSays() {
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // Several show flags given at once still bring one true reply and a visible soft keyboard.
        assertEquals(listOf(true), call("yz_enbook/ime", "showKeyboard", mapOf("forced" to true, "restart" to true, "force" to true)))
        assertEquals(true, imm.isSoftInputVisible)
        assertEquals(listOf(true), call("yz_enbook/ime", "hideKeyboard"))
        assertEquals(false, imm.isSoftInputVisible)
        // With a reset delay the reply is held back, and the list stays empty until the looper has
        // run 200 ms later.
        val delayed = call("yz_enbook/ime", "showKeyboard", mapOf("reset" to true, "resetDelayMs" to 200))
        assertEquals(emptyList<Any?>(), delayed)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(listOf(true), delayed)
        assertEquals(true, imm.isSoftInputVisible)
        assertEquals(listOf(true), call("yz_enbook/ime", "showKeyboard", mapOf("toggle" to true)))
        // No keyboard program runs here, so the window insets never show the IME.
        assertEquals(listOf(false), call("yz_enbook/ime", "isImeVisible"))
    }
}
