package com.selvotro.sms

import android.app.Application
import androidx.work.Configuration

/**
 * The app's Application. It hands WorkManager its configuration, so WorkManager starts on first
 * use without the start-up content provider.
 */
open class GatewayApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
