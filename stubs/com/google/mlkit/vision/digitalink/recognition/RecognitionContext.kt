// Stand-in for ML Kit digital ink's recognition context: the text before the ink and the writing area.
package com.google.mlkit.vision.digitalink.recognition

class WritingArea(val width: Float, val height: Float)

class RecognitionContext private constructor(val preContext: String, val writingArea: WritingArea?) {
    class Builder {
        private var preContext = ""
        private var writingArea: WritingArea? = null
        fun setPreContext(preContext: String) = apply { this.preContext = preContext }
        fun setWritingArea(writingArea: WritingArea) = apply { this.writingArea = writingArea }
        fun build() = RecognitionContext(preContext, writingArea)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
