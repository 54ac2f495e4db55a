/*
 * Reports a one-time splash-screen event to an analytics server as a form-encoded POST sent from a
 * background thread. send() collects a hashed Android ID, the app version name, a release flag
 * from manifest metadata and a readable device model, then builds the request body from them. The
 * target URL is the analytics.url system property when it is set, and the constant otherwise. Two
 * guards limit repeats: the in-memory alreadySent flag stops further calls within a process, and a
 * SharedPreferences key is written only after an HTTP 200, so a failed send is tried again on a
 * later launch.
 */
package com.aldelio

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale

object UserExperienceAnalytics {
    private const val TAG = "UserExperienceAnalytics"
    private const val PACKAGE_NAME = "sandoasis.kawaii.survivors"
    private const val ANALYTICS_SERVER_URL = "https://events.example/add_event_sand.php"
    private const val ANALYTICS_SENT_ONCE_KEY = "UserExperienceAnalytics.SplashScreen.analytics_sent_once"
    /**
     * Set before the thread starts, so later calls in the same process return at once even if this
     * send fails.
     */
    private var alreadySent = false

    fun send(context: Context) {
        try {
            if (alreadySent){
                return
            }
            Log.d(TAG, "creating thread send user experience analytics")
            alreadySent = true
            val thread = Thread {
                try {
                    Log.d(TAG, "start send user experience analytics")
                    val prefs = context.getSharedPreferences(
                        "$PACKAGE_NAME.UserExperienceAnalytics_SplashScreen",
                        Context.MODE_PRIVATE
                    )
                    // Only the key's presence counts, not its value, and it is written only after
                    // a successful response.
                    if (prefs.contains(ANALYTICS_SENT_ONCE_KEY)){
                        Log.d(TAG, "UserExperienceAnalytics on splash screen sent once")
                        return@Thread
                    }
                    // The three helpers return URL-encoded values, while the device name is
                    // encoded here because getDeviceName returns raw text. If any of these throws,
                    // the catch below logs it and nothing is sent.
                    val deviceId = getDeviceIdentifier(context)
                    val version = getAppVersion(context)
                    val release = getIsRelease(context)
                    val deviceName = URLEncoder.encode(getDeviceName(), "UTF-8")

                    val step = -1
                    // define the string
                    val data = "event_id=1&device_id=${deviceId}&platform=1&" +
                            "version=$version&player_id=&progress=splashScreen&release=$release&device_model=$deviceName&type_device=2"
                    // create data to send
                    val postData = data.toByteArray(Charset.forName("UTF-8"))
                    // connect to url and set properties
                    val conn = URL(System.getProperty("analytics.url", ANALYTICS_SERVER_URL)).openConnection() as HttpURLConnection
                    // disconnect() closes the response stream and releases the socket on every outcome.
                    try {
                        conn.doOutput = true
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                        // The length is the byte count of the UTF-8 body, which is more than its
                        // character count when the body holds non-ASCII text.
                        conn.setRequestProperty("Content-Length", postData.size.toString())
                        conn.useCaches = false
                        // send data to server
                        DataOutputStream(conn.outputStream).use { wr -> wr.write(postData) }
                        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                            Log.d(TAG, "send: Successfully sent user experience analytics step \"$step\" $deviceId $version $release $deviceName")
                            // commit() writes synchronously, which only blocks this background
                            // thread; any other response code leaves the key unset.
                            prefs.edit().putInt(ANALYTICS_SENT_ONCE_KEY, 1).commit()
                        } else {
                            Log.e(TAG, "Error send user experience, code: ${conn.responseCode} $deviceId $version $release $deviceName")
                        }
                    } finally {
                        conn.disconnect()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            thread.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getAppVersion(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return URLEncoder.encode(packageInfo.versionName ?: "null", "UTF-8")
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun getIsRelease(context: Context): Int {
        val ai = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing metadata bundle or a missing key counts as a release build, so the result is 1
        // unless DeveloperBuild is true.
        val isDeveloperBuild = ai.metaData?.getBoolean("DeveloperBuild", false) ?: false
        return if (isDeveloperBuild) 0 else 1
    }

    private fun getDeviceIdentifier(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The Android ID is sent only as its MD5 hex digest, never as the raw value.
        val deviceHash = md5(androidId)
        return URLEncoder.encode(if (deviceHash.isEmpty()) "null" else deviceHash, "UTF-8")
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Example: manufacturer "acme" with model "X1" gives "Acme X1", while model "acme X1"
        // already starts with the manufacturer, ignoring case, so the result is "Acme X1" and the
        // maker is not repeated.
        if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            return capitalize(model)
        }
        return capitalize(manufacturer) + " " + model
    }

    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        // Only the first character changes, and the rest of the string keeps its case.
        if (Character.isUpperCase(first)) {
            return s
        }
        return Character.toUpperCase(first).toString() + s.substring(1)
    }

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charset.forName("UTF-8")))
        // Signum 1 makes BigInteger treat the digest as positive, and %032x pads with zeros so
        // that leading zero bytes still give 32 hex digits.
        return String.format("%032x", BigInteger(1, digest))
    }

}
