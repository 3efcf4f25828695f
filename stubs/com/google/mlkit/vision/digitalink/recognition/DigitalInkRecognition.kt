// Stand-in for ML Kit digital ink's recognizer (its engine and models can't be had here): it reads one
// character a stroke from the stroke's shape, a closed loop "o", a flat line "-", an upright line "l",
// a slanted one "/" or "\", a dot "."; one candidate, with no score.
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate
import com.google.mlkit.vision.digitalink.common.RecognitionResult
import kotlin.math.hypot
import kotlin.math.max

// One shape recognizer serves every model.
class DigitalInkRecognizerOptions private constructor() {
    class Builder(model: DigitalInkRecognitionModel) {
        fun build() = DigitalInkRecognizerOptions()
    }

    companion object {
        @JvmStatic
        fun builder(model: DigitalInkRecognitionModel) = Builder(model)
    }
}

interface DigitalInkRecognizer {
    fun recognize(ink: Ink): Task<RecognitionResult>
    fun recognize(ink: Ink, context: RecognitionContext): Task<RecognitionResult>
    fun close()
}

object DigitalInkRecognition {
    @JvmStatic
    fun getClient(options: DigitalInkRecognizerOptions): DigitalInkRecognizer = ShapeRecognizer
}

private object ShapeRecognizer : DigitalInkRecognizer {
    override fun recognize(ink: Ink) = read(ink, 0f)

    // Within a writing area, a stroke under a twentieth of its height is a dot.
    override fun recognize(ink: Ink, context: RecognitionContext) = read(ink, (context.writingArea?.height ?: 0f) / 20)

    // It loads no model, so closing has nothing to release.
    override fun close() {}

    private fun read(ink: Ink, dot: Float): Task<RecognitionResult> {
        val text = ink.strokes.filter { it.points.isNotEmpty() }.joinToString("") { shapeOf(it.points, dot) }
        val candidates = if (text.isEmpty()) emptyList() else listOf(RecognitionCandidate(text, null))
        return Tasks.forResult(RecognitionResult(candidates))
    }

    private fun shapeOf(points: List<Ink.Point>, dot: Float): String {
        val w = points.maxOf { it.x } - points.minOf { it.x }
        val h = points.maxOf { it.y } - points.minOf { it.y }
        val size = max(w, h)
        val first = points.first()
        val last = points.last()
        return when {
            size <= dot -> "."
            points.size >= 3 && hypot(last.x - first.x, last.y - first.y) <= size / 4 -> "o"
            h <= w / 2 -> "-"
            w <= h / 2 -> "l"
            // y grows downwards: a stroke going right and down is "\"
            (last.x - first.x) * (last.y - first.y) > 0 -> "\\"
            else -> "/"
        }
    }
}
