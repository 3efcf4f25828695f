/*
 * Exposes Android features to Flutter Dart code through named method channels and one event
 * channel, all registered in configureFlutterEngine. The features are a reflective device-ID
 * lookup, orientation locking, opening app settings, installing APKs, soft-keyboard control,
 * handwriting recognition with ML Kit Digital Ink, and a debounced landscape/portrait stream. The
 * posture fields are shared between the event channel's listen/cancel callbacks and the
 * OrientationEventListener that startPostureWatch creates. Handwriting clients are cached per
 * language tag in recognizers and closed in onDestroy. The Dart side is expected to call
 * downloadModel (or checkModel) before recognize, which rejects models that are not yet on the
 * device.
 */
package com.jalsafen.yingzienbookstudy

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import androidx.core.content.FileProvider

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.common.RecognitionResult
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext
import com.google.mlkit.vision.digitalink.recognition.WritingArea

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterActivity() {

    /**
     * Set in onListen and cleared in onCancel; posture changes are only delivered while this is
     * non-null.
     */
    private var postureSink: EventChannel.EventSink? = null
    /**
     * Non-null only while a listener is enabled; startPostureWatch checks it so repeated onListen
     * calls never register a second listener.
     */
    private var postureListener: OrientationEventListener? = null
    // 最近一次已上报的姿态（landscape/portrait），用于避免重复上报
    private var postureLast: String? = null
    /**
     * Posture seen in the current run of consecutive samples; postureCandidateCount is the length
     * of that run and restarts at 1 whenever a different posture arrives.
     */
    private var postureCandidate: String? = null
    private var postureCandidateCount = 0

    // 按语言标签缓存识别器实例；onDestroy 时关闭。
    private val recognizers = mutableMapOf<String, DigitalInkRecognizer>()

    /**
     * Stops the sensor listener and closes every cached recognizer before calling super. Clearing
     * the map keeps closed clients from being reused.
     */
    override fun onDestroy() {
        stopPostureWatch()
        recognizers.values.forEach { it.close() }
        recognizers.clear()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 友盟设备标识：取不到或为空时返回 null
        val umengChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yz_enbook/umeng")
        // Resolves the class by name through reflection, so the app builds without a compile-time
        // reference to it. Any Throwable, including a missing class or method, is answered with
        // null rather than a channel error.
        umengChannel.setMethodCallHandler { call, result ->
            if (call.method == "getUmid") {
                try {
                    val cls = Class.forName("com.umeng.commonsdk.UMConfigure")
                    val m = cls.getMethod("getUMIDString", Context::class.java)
                    // The first argument of invoke is null because the method is static; a
                    // non-String return value becomes null through the safe cast.
                    val umid = m.invoke(null, applicationContext) as? String
                    result.success(if (umid.isNullOrEmpty()) null else umid)
                } catch (_: Throwable) {
                    result.success(null)
                }
            } else {
                result.notImplemented()
            }
        }

        // 应用设置（横竖屏 / 打开系统设置）
        val settingsChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "yz_enbook/app_settings",
        )
        // Both methods always answer with success, never with result.error. setOrientation sends
        // null when it succeeds and an error message string when it fails, so Dart must inspect
        // the returned value.
        settingsChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "setOrientation" -> {
                    val kind = call.arguments as? String
                    try {
                        // "landscape" uses SENSOR_LANDSCAPE, which allows both landscape
                        // directions, while "portrait" locks to normal portrait only. A null or
                        // unrecognised argument falls to the else branch.
                        when (kind) {
                            "unspecified" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            else -> {
                                result.success("unknown orientation: $kind")
                                // Returning here keeps the result from being answered a second
                                // time by the success(null) below.
                                return@setMethodCallHandler
                            }
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.success(e.message ?: "setRequestedOrientation failed")
                    }
                }
                "openAppSettings" -> {
                    // Opens this package's app-details page. NEW_TASK is added, and if
                    // startActivity throws (for example, when no activity handles the intent),
                    // false is returned.
                    try {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:$packageName"))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // 应用内更新：安装权限检查与安装下载好的 APK
        val updateChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "yz_enbook/app_update",
        )
        // All three replies are plain booleans from the helpers below; installApk takes its file
        // path from the "path" argument.
        updateChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "canInstallPackages" -> result.success(canInstallPackages())
                "openInstallPermissionSettings" -> result.success(openInstallPermissionSettings())
                "installApk" -> result.success(installApk(call.argument<String>("path")))
                else -> result.notImplemented()
            }
        }

        // 设备姿态（横屏/竖屏）
        //
        // OrientationEventListener 给的是 0..359 的旋转角度，并不是 Configuration
        // 的值；要映射成 Flutter 侧看到的 orientation 口径（仅 landscape/portrait 两态），
        // 平板倒置（≈180° / 反向竖屏）按 portrait 处理。
        // 做一点去抖：连续 3 次采样都落在同一口径，才上报变更——避免临界角来回抖。
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "yz_enbook/device_posture",
        ).setStreamHandler(object : EventChannel.StreamHandler {
            // The sink is stored before the watch starts, so the first debounced posture already
            // has somewhere to go.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                postureSink = events
                startPostureWatch()
            }

            // stopPostureWatch also resets postureLast, so after a new listen the current posture
            // is reported again even if it has not changed.
            override fun onCancel(arguments: Any?) {
                postureSink = null
                stopPostureWatch()
            }
        })

        // 手写识别：Google ML Kit Digital Ink
        registerDigitalInkChannel(flutterEngine)

        // IME control: show/hide the soft keyboard and query its visibility.
        val imeChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yz_enbook/ime")
        // The InputMethodManager is looked up on every call and may be null. In that case the show
        // paths report false through ?: false, while hideKeyboard still reports true.
        imeChannel.setMethodCallHandler { call, result ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            when (call.method) {
                "hideKeyboard" -> {
                    try {
                        // Falls back to the decor view when nothing has focus, so a window token
                        // is still available.
                        val view = window.currentFocus ?: window.decorView
                        imm?.hideSoftInputFromWindow(view.windowToken, 0)
                        result.success(true)
                    } catch (_: Throwable) {
                        result.success(false)
                    }
                }
                "showKeyboard" -> {
                    // Every flag defaults to false, so a bare showKeyboard call only requests
                    // focus and calls showSoftInput with flags 0.
                    val reset = call.argument<Boolean>("reset") ?: false
                    val restart = call.argument<Boolean>("restart") ?: false
                    val force = call.argument<Boolean>("force") ?: false
                    val forced = call.argument<Boolean>("forced") ?: false
                    val toggle = call.argument<Boolean>("toggle") ?: false
                    // Dart sends an Int; postDelayed needs a Long. The default delay is 350 ms.
                    val resetDelayMs = (call.argument<Int>("resetDelayMs") ?: 350).toLong()
                    try {
                        val view = window.currentFocus ?: window.decorView
                        // The steps run in a fixed order: focus, optional restartInput, optional
                        // insets show, optional toggle, then either hide followed by a delayed
                        // show or an immediate show. Only the final showSoftInput decides the
                        // reply.
                        view.requestFocus()
                        if (restart) {
                            imm?.restartInput(view)
                            logIme("restartInput")
                        }
                        if (force) {
                            showImeViaInsets(view)
                        }
                        if (toggle) {
                            // The soft-input mode stays on the window after this call, so later
                            // focus changes keep the keyboard visible and resize the layout.
                            window.setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                            )
                            imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                            logIme("toggleSoftInput visible=${isImeVisible(view)}")
                        }
                        val flags = if (forced) InputMethodManager.SHOW_FORCED else 0
                        // With reset, the keyboard is hidden first and the result is answered
                        // inside the delayed runnable, so the Dart future completes only after
                        // resetDelayMs. If the outer try throws before the post, the catch below
                        // answers false instead.
                        if (reset) {
                            imm?.hideSoftInputFromWindow(view.windowToken, 0)
                            view.postDelayed({
                                try {
                                    view.requestFocus()
                                    val ok = imm?.showSoftInput(view, flags) ?: false
                                    logIme("reset+show(flags=$flags) -> $ok visible=${isImeVisible(view)}")
                                    result.success(ok)
                                } catch (e: Throwable) {
                                    logIme("reset+show failed: $e")
                                    result.success(false)
                                }
                            }, resetDelayMs)
                        } else {
                            // The reply is showSoftInput's return value; the visibility check is
                            // only logged.
                            val ok = imm?.showSoftInput(view, flags) ?: false
                            logIme("show(flags=$flags) -> $ok visible=${isImeVisible(view)}")
                            result.success(ok)
                        }
                    } catch (e: Throwable) {
                        logIme("showKeyboard failed: $e")
                        result.success(false)
                    }
                }
                "isImeVisible" -> {
                    try {
                        val view = window.currentFocus ?: window.decorView
                        result.success(isImeVisible(view))
                    } catch (_: Throwable) {
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Logs only when the app carries the debuggable flag, so release builds stay silent.
     */
    private fun logIme(msg: String) {
        if (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Log.d("ImeBridge", msg)
        }
    }

    /**
     * On API 30+, uses the root window insets when they are available. Otherwise it estimates from
     * the visible frame: with a root height of 2000 and a frame bottom of 1200, the gap is 800,
     * which exceeds 300 (15%), so the result is true. A bottom of 1900 leaves a gap of 100, so the
     * result is false.
     */
    private fun isImeVisible(view: View): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insets = view.rootWindowInsets
            if (insets != null) {
                return insets.isVisible(WindowInsets.Type.ime())
            }
        }
        val r = Rect()
        view.getWindowVisibleDisplayFrame(r)
        val screenHeight = view.rootView.height
        // A root view that has not been laid out yet reports height 0; this avoids judging from
        // it.
        if (screenHeight <= 0) return false
        val keypadHeight = screenHeight - r.bottom
        return keypadHeight > (screenHeight * 0.15)
    }

    /**
     * Does nothing below API 30, and failures are only logged, so showKeyboard carries on with its
     * remaining steps.
     */
    private fun showImeViaInsets(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            view.windowInsetsController?.show(WindowInsets.Type.ime())
            logIme("insetsController.show")
        } catch (e: Throwable) {
            logIme("insetsController.show failed: $e")
        }
    }

    /**
     * Each method parses the "model" language tag through remoteModelOf and answers with an error
     * when it cannot be resolved. Replies for download and status queries come from asynchronous
     * task listeners, not from the handler itself.
     */
    private fun registerDigitalInkChannel(flutterEngine: FlutterEngine) {
        val manager = RemoteModelManager.getInstance()

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DIGITAL_INK_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "downloadModel" -> {
                        val tag = call.argument<String>("model")
                        val model = remoteModelOf(tag)
                        if (model == null) {
                            result.error(DIGITAL_INK_ERROR, "无法解析语言标签: $tag", null)
                            return@setMethodCallHandler
                        }
                        // Without a "wifi": true argument, the download may use any network.
                        val wifiOnly = call.argument<Boolean>("wifi") ?: false
                        val conditions = if (wifiOnly) {
                            DownloadConditions.Builder().requireWifi().build()
                        } else {
                            DownloadConditions.Builder().build()
                        }
                        // Answers exactly once, with either "success" or an error, once the
                        // download task finishes.
                        manager.download(model, conditions)
                            .addOnSuccessListener { result.success("success") }
                            .addOnFailureListener { result.error(DIGITAL_INK_ERROR, "模型下载失败: $it", null) }
                    }

                    "checkModel" -> {
                        val tag = call.argument<String>("model")
                        val model = remoteModelOf(tag)
                        if (model == null) {
                            result.error(DIGITAL_INK_ERROR, "无法解析语言标签: $tag", null)
                            return@setMethodCallHandler
                        }
                        manager.isModelDownloaded(model)
                            .addOnSuccessListener { downloaded -> result.success(downloaded == true) }
                            .addOnFailureListener { result.error(DIGITAL_INK_ERROR, "模型状态查询失败: $it", null) }
                    }

                    "recognize" -> {
                        val tag = call.argument<String>("model")
                        val model = remoteModelOf(tag)
                        if (model == null) {
                            result.error(DIGITAL_INK_ERROR, "无法解析语言标签: $tag", null)
                            return@setMethodCallHandler
                        }
                        // 先确认模型已下载。
                        manager.isModelDownloaded(model)
                            .addOnSuccessListener { downloaded ->
                                if (downloaded != true) {
                                    result.error(DIGITAL_INK_ERROR, "模型尚未下载", null)
                                    return@addOnSuccessListener
                                }
                                runInkRecognition(call, model, recognizers, result)
                            }
                            .addOnFailureListener { result.error(DIGITAL_INK_ERROR, "模型状态查询失败: $it", null) }
                    }

                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Returns null for a null or empty tag, for a tag that fromLanguageTag cannot map, and when
     * building the model throws.
     */
    private fun remoteModelOf(tag: String?): DigitalInkRecognitionModel? {
        if (tag.isNullOrEmpty()) return null
        return try {
            val identifier = DigitalInkRecognitionModelIdentifier.fromLanguageTag(tag) ?: return null
            DigitalInkRecognitionModel.builder(identifier).build()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Expects "ink" to be a map holding "strokes": a list of maps, each with "points", a list of
     * maps with numeric x, y and optional t. It answers with a list of {text, score} maps, or a
     * channel error.
     */
    @Suppress("UNCHECKED_CAST")
    private fun runInkRecognition(
        call: MethodCall,
        model: DigitalInkRecognitionModel,
        recognizers: MutableMap<String, DigitalInkRecognizer>,
        result: MethodChannel.Result,
    ) {
        val inkMap = call.argument<Map<String, Any>>("ink")
        val strokesArg = inkMap?.get("strokes") as? List<*>
        // A missing or empty stroke list is answered with an empty list without creating or
        // calling a recognizer.
        if (strokesArg.isNullOrEmpty()) {
            // 空笔迹：返回空候选集，避免无意义调用。
            result.success(emptyList<Map<String, Any>>())
            return
        }

        // 组装 Ink（每笔多点，含时间戳）。
        val inkBuilder = Ink.builder()
        for (stroke in strokesArg) {
            // Entries that are not maps, or that lack a points list, are skipped instead of
            // failing the whole call.
            val strokeMap = stroke as? Map<*, *> ?: continue
            val points = strokeMap["points"] as? List<*> ?: continue
            val strokeBuilder = Ink.Stroke.builder()
            for (point in points) {
                val p = point as? Map<*, *> ?: continue
                // A point missing either coordinate is dropped; a missing timestamp falls back to
                // 0.
                val x = (p["x"] as? Number)?.toFloat() ?: continue
                val y = (p["y"] as? Number)?.toFloat() ?: continue
                val t = (p["t"] as? Number)?.toLong() ?: 0L
                strokeBuilder.addPoint(Ink.Point.create(x, y, t))
            }
            inkBuilder.addStroke(strokeBuilder.build())
        }

        // 识别上下文（预文字 + 书写区域），可选。
        val ctxArg = call.argument<Map<String, Any>>("context")
        var recognitionContext: RecognitionContext? = null
        if (ctxArg != null) {
            val rcBuilder = RecognitionContext.builder()
            // When a context map is sent, a missing preContext becomes an empty string.
            rcBuilder.setPreContext(ctxArg["preContext"] as? String ?: "")
            val area = ctxArg["writingArea"] as? Map<String, Any>
            if (area != null) {
                val w = (area["width"] as? Number)?.toFloat() ?: 0f
                val h = (area["height"] as? Number)?.toFloat() ?: 0f
                // The writing area is applied only when both sides are positive. For example,
                // width 300 with height 0 sets no area, but the context is still built with its
                // pre-context.
                if (w > 0f && h > 0f) {
                    rcBuilder.setWritingArea(WritingArea(w, h))
                }
            }
            recognitionContext = rcBuilder.build()
        }

        // The cache key is the model's language tag, so each tag gets one client that is reused
        // until onDestroy closes it.
        val tag = model.modelIdentifier.languageTag
        val recognizer = recognizers.getOrPut(tag) {
            DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(model).build())
        }

        // Candidates keep the recognizer's order; a null score is sent as 0.0.
        val onResult = { r: RecognitionResult ->
            val candidates = r.candidates.map { c ->
                // RecognitionCandidate.getScore() 为 @Nullable Float。
                mapOf("text" to c.text, "score" to (c.score ?: 0f).toDouble())
            }
            result.success(candidates)
        }
        val onError = { e: Exception ->
            result.error(DIGITAL_INK_ERROR, "识别失败: $e", null)
        }

        // Two overloads are used so that the context is passed only when Dart sent one.
        if (recognitionContext != null) {
            recognizer.recognize(inkBuilder.build(), recognitionContext)
                .addOnSuccessListener(onResult)
                .addOnFailureListener(onError)
        } else {
            recognizer.recognize(inkBuilder.build())
                .addOnSuccessListener(onResult)
                .addOnFailureListener(onError)
        }
    }

    /**
     * The channel name and error code are shared by every Digital Ink reply; the posture strings
     * are the only values sent on the posture stream.
     */
    private companion object {
        const val DIGITAL_INK_CHANNEL = "yz_enbook/digital_ink"
        const val DIGITAL_INK_ERROR = "digital_ink_error"

        // 横竖屏口径常量（仅竖/横两态）。
        const val POSTURE_LANDSCAPE = "landscape"
        const val POSTURE_PORTRAIT = "portrait"
    }

    /**
     * Sensor samples arrive at the SENSOR_DELAY_UI rate. The early return makes repeated starts
     * harmless.
     */
    private fun startPostureWatch() {
        if (postureListener != null) return
        val listener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            override fun onOrientationChanged(orientation: Int) {
                // The unknown value is reported when the device lies roughly flat; such samples
                // neither count toward nor break a run.
                if (orientation == ORIENTATION_UNKNOWN) return
                // 按角度带区分：
                //   landscape：60..120 与 240..300（正/反横屏两个方向）
                //   portrait：30 以下、330 以上与 150..210（正/反竖屏，包含平板倒置 180° 附近）
                //   其余临界角度忽略，不计入采样。
                val posture = when {
                    // Worked angles: 90 and 270 are landscape, 120 is landscape because this
                    // branch is tested first, and 180, 10 and 340 fall through to portrait.
                    orientation in 60..120 || orientation in 240..300 -> POSTURE_LANDSCAPE
                    // Angles in the gaps are ignored before the candidate logic runs. For example,
                    // 45, 140, 30 and 330 all return here.
                    orientation in 30..330 && orientation !in 150..210 -> return
                    else -> POSTURE_PORTRAIT
                }
                // Example sample sequence P, L, L, L: the run restarts at the first L and reaches
                // 3 at the third L. The sequence L, L, P, L never reaches 3.
                if (posture == postureCandidate) {
                    postureCandidateCount++
                } else {
                    postureCandidate = posture
                    postureCandidateCount = 1
                }
                // 连续 3 次采样一致才上报，过滤临界抖动；且与上次上报值不同才发
                if (postureCandidateCount >= 3 && posture != postureLast) {
                    // The count keeps rising past 3 while the posture is stable; comparing against
                    // postureLast keeps the same value from being sent again on every sample.
                    postureLast = posture
                    postureSink?.success(posture)
                }
            }
        }
        // If the device cannot detect orientation, the listener is never enabled and
        // postureListener stays null. The stream then emits nothing, and a later onListen tries
        // again.
        if (listener.canDetectOrientation()) {
            listener.enable()
            postureListener = listener
        }
    }

    /**
     * Resets every piece of debounce state, so the next start begins with an empty run and no
     * previously reported posture.
     */
    private fun stopPostureWatch() {
        postureListener?.disable()
        postureListener = null
        postureCandidate = null
        postureCandidateCount = 0
        postureLast = null
    }

    /// 是否已授权"安装未知应用"（Android 8.0+）。低版本恒为 true。
    private fun canInstallPackages(): Boolean {
        // If the query throws, the method reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            packageManager.canRequestPackageInstalls()
        } catch (_: Exception) {
            false
        }
    }

    /// 跳转到“安装未知应用”授权页（仅本应用）。返回是否成功发起。
    private fun openInstallPermissionSettings(): Boolean {
        // Below API 26 there is no per-app permission page, so false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /// 用系统安装器安装指定路径的 APK。通过 FileProvider(content://) 提供。
    private fun installApk(path: String?): Boolean {
        // A null or empty path, or a file that does not exist, returns false before any URI is
        // built.
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        if (!file.exists()) return false
        return try {
            // The authority must match a FileProvider registered under this name. If it does not,
            // or the file lies outside the provider's configured paths, getUriForFile throws and
            // false is returned.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the system installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            // True means only that the installer screen was launched, not that installation
            // finished.
            true
        } catch (_: Throwable) {
            false
        }
    }
}
