/*
 * Tests the SMS code module inside the running React app, with JsPromise recording what it
 * receives. getHash gives one hash per signing certificate, joined with a comma and a space.
 * startSmsRetriever settles its promise from SMS retrieved broadcasts that the test sends itself.
 */
package nl.valleren.otpretriever

import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import nl.valvato.my.MainActivity
import nl.valvato.my.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpRetrieverTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Each read builds and sets up a new MainActivity so the React context exists, so every test
   * reads it once into a local.
   */
  private val otp: RNOtpRetrieverModule
    get() {
      Robolectric.buildActivity(MainActivity::class.java).setup()
      return app.reactNativeHost.reactInstanceManager.currentReactContext!!.catalystInstance
        .getNativeModule("RNOtpRetriever") as RNOtpRetrieverModule
    }

  /** Plays the JS side of a promise. */
  private class JsPromise : Promise {
    var value: Any? = null
    var error: String? = null

    override fun resolve(value: Any?) { this.value = value }
    /**
     * Only the code is kept, so tests compare against TIMEOUT rather than the message.
     */
    override fun reject(code: String, message: String) { error = code }
    override fun reject(throwable: Throwable) { error = throwable.toString() }
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Sends the broadcast Play services would send and idles so the receiver registered by SmsHelper
   * handles it at once.
   */
  private fun smsRetrieved(status: Int, message: String?) {
    app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
      .putExtra(SmsRetriever.EXTRA_STATUS, Status(status, null))
      .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
    idle()
  }

  @Test
  fun getHashJoinsOneHashPerSigningCertificate() {
    val module = otp
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    info.signatures = arrayOf(Signature("0102"), Signature("0304"))
    val promise = JsPromise()
    module.getHash(promise)
    assertEquals("UhIJmi+/vXD, fr7ZKGxzRaX", promise.value)

    // With no signatures the helper returns an empty list, which getHash reports as an empty
    // string. The same promise object is reused and its value overwritten.
    info.signatures = null
    module.getHash(promise)
    assertEquals("", promise.value)
  }

  @Test
  fun startSmsRetrieverResolvesWithTheMessageOrRejectsOnTimeout() {
    val module = otp
    val received = JsPromise()
    module.startSmsRetriever(received)
    // Idling lets the retriever's success listener register its receiver before the first
    // broadcast is sent.
    idle()
    smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 123456 FA+9qCX9VSu")
    assertEquals("Your code is 123456 FA+9qCX9VSu", received.value)
    // The first receiver has already unregistered itself, so this message changes nothing.
    smsRetrieved(CommonStatusCodes.SUCCESS, "a later message")
    assertEquals("Your code is 123456 FA+9qCX9VSu", received.value)

    val timedOut = JsPromise()
    module.startSmsRetriever(timedOut)
    idle()
    smsRetrieved(CommonStatusCodes.TIMEOUT, null)
    assertEquals("TIMEOUT", timedOut.error)
    assertNull(timedOut.value)
  }
}
