package com.selvotro.sms

import androidx.lifecycle.ViewModelProvider
import com.selvotro.sms.database.SendMarkerStore
import com.selvotro.sms.helpers.DirectUpload

/**
 * The app under Robolectric (robolectric.properties). Each test gets a new Application, so the
 * process-wide singletons that keep the first one they saw are dropped here.
 */
class TestGatewayApplication : GatewayApplication() {
    override fun onCreate() {
        super.onCreate()
        listOf(
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            DirectUpload::class.java to "uploader",
            SendMarkerStore::class.java to "prefsBuckets",
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }
}
