// Stand-in for ML Kit's DownloadConditions (not served here): the stand-in model manager downloads
// nothing over a network, so there are no conditions to keep.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}
