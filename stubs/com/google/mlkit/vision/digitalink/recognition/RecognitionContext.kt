// Stand-in for ML Kit digital ink's recognition context: the writing area (the text before the ink is taken and not kept).
package com.google.mlkit.vision.digitalink.recognition

class WritingArea(val width: Float, val height: Float)

class RecognitionContext private constructor(val writingArea: WritingArea?) {
    class Builder {
        private var writingArea: WritingArea? = null
        fun setPreContext(preContext: String) = this
        fun setWritingArea(writingArea: WritingArea) = apply { this.writingArea = writingArea }
        fun build() = RecognitionContext(writingArea)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
