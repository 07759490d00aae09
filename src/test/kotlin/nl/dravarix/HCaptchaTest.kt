/*
 * Drives the captcha module through one React context three times and reads its emit calls back
 * from jsCalls. Without an activity nothing is emitted. With MainActivity current a run emits
 * loading, open and success, and with no active network it emits loading then failure.
 */
package nl.dravarix

import android.net.ConnectivityManager
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import nl.valvato.my.MainActivity
import nl.valvato.my.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HCaptchaTest {
    @Test
    fun startEmitsLoadingThenSuccessOrFailureOnlyWithACurrentActivity() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val manager = app.reactNativeHost.reactInstanceManager
        // Starts the React context without any activity, so the first start call has no current
        // activity.
        manager.createReactContextInBackground()
        val js = manager.currentReactContext!!.catalystInstance
        val captcha = js.getNativeModule("HCaptchaReactNative") as HCaptchaModule
        // Each emit call becomes an event name paired with its payload. The list holds every event
        // since the context started.
        fun emitted() = js.jsCalls.filter { it.method == "emit" }.map { it.arguments[0] as String to it.arguments[1] as ReadableMap? }

        captcha.start("de")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), emitted())

        Robolectric.buildActivity(MainActivity::class.java).setup()
        captcha.start("de")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onLoading", "onOpen", "onSuccess"), emitted().map { it.first })
        val success = emitted().last().second!!
        assertEquals("SUCCESS", success.getString("status"))
        assertTrue(success.getString("token")!!.isNotEmpty())

        // A null active network makes the device look offline. The three events of the earlier run
        // are dropped before comparing, and the failure payload is expected to carry status code
        // 7.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        captcha.start(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("onLoading", "onFailure"), emitted().drop(3).map { it.first })
        val failure = emitted().last().second!!
        assertEquals("ERROR", failure.getString("status"))
        assertEquals("No internet connection", failure.getString("errorMessage"))
        assertEquals(7, failure.getInt("errorStatusCode"))
    }
}
