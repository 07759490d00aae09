/*
 * Boots MainActivity under Robolectric on the stubbed bridge. It checks that the four native
 * modules are registered under their JS names, that exactly one JS call starts component app, and
 * that the context holds the activity as current.
 */
package nl.valvato.my

import nl.dravarix.HCaptchaModule
import nl.valleren.otpretriever.RNOtpRetrieverModule
import nl.valleren.rctadyen.AdyenModule
import nl.valvato.common.AutoModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityRunsTheJsAppWithTheFourModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The context exists already, since the stub activity builds it synchronously in onCreate.
    val context = (activity.application as MainApplication).reactNativeHost.reactInstanceManager.currentReactContext!!
    val catalyst = context.catalystInstance

    assertTrue(catalyst.getNativeModule("AutoRN") is AutoModule)
    assertTrue(catalyst.getNativeModule("AdyenReactNative") is AdyenModule)
    assertTrue(catalyst.getNativeModule("RNOtpRetriever") is RNOtpRetrieverModule)
    assertTrue(catalyst.getNativeModule("HCaptchaReactNative") is HCaptchaModule)
    val run = catalyst.jsCalls.single()
    assertEquals("AppRegistry.runApplication", "${run.module}.${run.method}")
    assertEquals("app", run.arguments[0])
    // This holds because setup() runs onResume, which passes the activity through the instance
    // manager to the context.
    assertSame(activity, context.currentActivity)
  }
}
