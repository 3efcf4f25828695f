// Stand-in for ML Kit digital ink's recognition result and its candidates.
package com.google.mlkit.vision.digitalink.common

class RecognitionCandidate(val text: String, val score: Float?)

class RecognitionResult(val candidates: List<RecognitionCandidate>)
