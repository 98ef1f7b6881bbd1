/*
 * Initializes CloudIndex with the application once, before any activity is created.
 */
package com.lanrinor.safety

import android.app.Application
import com.lanrinor.safety.cloud.CloudIndex

class SafetyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CloudIndex.init(this)
    }
}
