// Stand-in for ML Kit digital ink's Ink: strokes of points; the time a point carries is taken and not kept.
package com.google.mlkit.vision.digitalink.recognition

class Ink private constructor(val strokes: List<Stroke>) {
    class Point private constructor(val x: Float, val y: Float) {
        companion object {
            @JvmStatic
            fun create(x: Float, y: Float, t: Long) = Point(x, y)
        }
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = ArrayList<Point>()
            fun addPoint(point: Point) = apply { points += point }
            fun build() = Stroke(points.toList())
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class Builder {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(stroke: Stroke) = apply { strokes += stroke }
        fun build() = Ink(strokes.toList())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
