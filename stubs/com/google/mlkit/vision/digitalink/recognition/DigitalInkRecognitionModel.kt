// Stand-in for ML Kit digital ink's model and model identifier: a short list of language tags.
package com.google.mlkit.vision.digitalink.recognition

import com.google.mlkit.common.model.RemoteModel

class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {
    companion object {
        private val TAGS = setOf("en-US", "en-GB", "zh-Hani-CN", "ja", "ko")

        /** The identifier of a known tag, or null. */
        @JvmStatic
        fun fromLanguageTag(tag: String) = if (tag in TAGS) DigitalInkRecognitionModelIdentifier(tag) else null
    }
}

class DigitalInkRecognitionModel private constructor(val modelIdentifier: DigitalInkRecognitionModelIdentifier) :
    RemoteModel(modelIdentifier.languageTag) {

    class Builder(private val identifier: DigitalInkRecognitionModelIdentifier) {
        fun build() = DigitalInkRecognitionModel(identifier)
    }

    companion object {
        @JvmStatic
        fun builder(identifier: DigitalInkRecognitionModelIdentifier) = Builder(identifier)
    }
}
