// Stand-in for ML Kit's DownloadConditions (ML Kit's model server can't be reached here).
package com.google.mlkit.common.model

class DownloadConditions private constructor(val isWifiRequired: Boolean) {
    class Builder {
        private var wifi = false
        fun requireWifi() = apply { wifi = true }
        fun build() = DownloadConditions(wifi)
    }
}
