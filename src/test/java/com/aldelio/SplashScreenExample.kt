package com.aldelio

import android.content.Context
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// Example, not a test: an app's splash screen calling the helper once, with Robolectric as the
// Android host. Start stubs/EventServer.java, then run
// mvn -q test -Dtest=SplashScreenExample -Danalytics.url=http://127.0.0.1:8080/add_event_sand.php
@RunWith(RobolectricTestRunner::class)
class SplashScreenExample {
    @Test
    fun splashScreen() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication().applicationContext
        // A real device has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "example-device")
        UserExperienceAnalytics.send(context)
        val prefs = context.getSharedPreferences(
            "sandoasis.kawaii.survivors.UserExperienceAnalytics_SplashScreen", Context.MODE_PRIVATE)
        val key = "UserExperienceAnalytics.SplashScreen.analytics_sent_once"
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !prefs.contains(key) &&
            ShadowLog.getLogsForTag("UserExperienceAnalytics").none { it.msg.startsWith("Error send") }) {
            Thread.sleep(50)
        }
        println("sent-once key " + if (prefs.contains(key)) "recorded" else "absent")
    }
}
