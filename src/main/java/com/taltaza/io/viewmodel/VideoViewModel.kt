/*
 * Holds video player state (volume, media URLs, position and playing flag) so it outlives the
 * view's recreation.
 */
package com.taltaza.io.viewmodel

import androidx.lifecycle.ViewModel

class VideoViewModel : ViewModel() {
    var volume: Float = 0.0f
    var videoUrl: String? = null
    var subtitleUrl: String? = null
    var currentPosition: Long = 0
    var isPlayerPlaying: Boolean? = null
}
