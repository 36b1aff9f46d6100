package com.cynenix

import android.view.Window
import javax.inject.Inject

class DeviceUtils @Inject constructor() {

    /**
     * Sets the window's own brightness, 0..1; a negative value hands it back to the system.
     */
    fun adjustBrightness(window: Window, brightness: Float) {
        window.attributes = window.attributes.apply { screenBrightness = brightness }
    }
}
