// Stand-in for ML Kit's DownloadConditions: with no model server here, downloads wait for nothing.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun requireWifi() = this
        fun build() = DownloadConditions()
    }
}
