// The start: Android (Robolectric, with an accelerometer) starts MainActivity through the Flutter
// stand-in, and this plays the Dart side from a calls file (see README), printing what comes back.
package com.jalsafen.yingzienbookstudy

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlin.system.exitProcess

/**
 * Runs Start through JUnit so that the Robolectric runner, not a plain JVM, provides Android;
 * args[0], the calls file's path, must be given.
 */
fun main(args: Array<String>) {
    // JUnit builds the test class and passes it nothing, so the path goes by system property and
    // is read back in run.
    System.setProperty("calls", args[0])
    val run = JUnitCore.runClasses(Start::class.java)
    run.failures.forEach { println(it.trace) }
    exitProcess(if (run.wasSuccessful()) 0 else 1)
}

/** Dart's plain values from JSON: maps, lists, strings, numbers (whole ones as Int), booleans. */
fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    // JSON null arrives as JSONObject.NULL, which is matched here by equality and turned into
    // Kotlin null.
    JSONObject.NULL -> null
    is Long -> value.toInt()
    else -> value
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // setup() runs create, start and resume, so by the next line the activity's engine exists
        // and is configured.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        // The shadow SensorManager has no accelerometer until this one is added.
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        sensors.addSensor(accelerometer)
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        val looper = shadowOf(Looper.getMainLooper())
        val sink = object : EventChannel.EventSink {
            override fun success(event: Any?) = println("  event $event")
        }
        var orientation = activity.requestedOrientation
        for (raw in File(System.getProperty("calls")).readLines()) {
            // Text after '#' is dropped. $CACHE and $FILES become this run's cache and files
            // directories, which are only known once the activity exists.
            val line = raw.substringBefore('#').trim()
                .replace("\$CACHE", activity.cacheDir.path).replace("\$FILES", activity.filesDir.path)
            if (line.isEmpty()) continue
            println("> $line")
            // At most three words, so a JSON argument keeps its spaces: 'yz_enbook/digital_ink
            // checkModel {"model": "ja"}' gives the channel, the method and the whole object.
            val words = line.split(Regex("\\s+"), limit = 3)
            when {
                words[0] == "tilt" -> {
                    val a = Math.toRadians(words[1].toDouble())
                    // Gravity of 9.8 is split by the angle: 0 degrees gives x=0, y=9.8, and 90
                    // gives x=-9.8, y about 0.
                    val values = floatArrayOf((-9.8 * sin(a)).toFloat(), (9.8 * cos(a)).toFloat(), 0f)
                    sensors.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build()
                    )
                }
                // 'put PATH' writes a file there, creating its parent directories first.
                words[0] == "put" -> File(words[1]).apply { parentFile?.mkdirs() }.writeText("update")
                words[1] == "listen" -> messenger.listen(words[0], null, sink)
                words[1] == "cancel" -> messenger.cancel(words[0], null)
                else -> {
                    var reply: String? = null
                    val arguments = words.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) }
                    messenger.invokeMethod(words[0], words[1], arguments, object : MethodChannel.Result {
                        override fun success(result: Any?) { reply = "success $result" }
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            reply = "error $errorCode $errorMessage"
                        }
                        override fun notImplemented() { reply = "notImplemented" }
                    })
                    // idle runs only the tasks due now. If the reply was posted with a delay,
                    // runToEndOfTasks runs the delayed tasks too, so the reply still prints.
                    looper.idle()
                    if (reply == null) looper.runToEndOfTasks()
                    println("  ${reply ?: "no reply"}")
                }
            }
            // nextStartedActivity removes the intent from the queue, so each started activity
            // prints once, under the line that caused it.
            shadowOf(activity).nextStartedActivity?.let {
                println("  started ${it.action} data=${it.data} type=${it.type} flags=0x${Integer.toHexString(it.flags)}")
            }
            if (activity.requestedOrientation != orientation) {
                orientation = activity.requestedOrientation
                println("  requested orientation $orientation")
            }
        }
    }
}
