package com.cynenix.rider.configuration.feature

import android.content.Context
import com.cynenix.rider.R
import javax.inject.Inject

enum class FeatureFlagType(val settingId: Int) {
    OFFLINE_MODE(R.bool.feature_offline_mode)
}

/**
 * Tells which features the app's settings (bool resources) turn on.
 */
class FeatureManager @Inject constructor(private val context: Context) {

    fun isActive(type: FeatureFlagType): Boolean = context.resources.getBoolean(type.settingId)
}
