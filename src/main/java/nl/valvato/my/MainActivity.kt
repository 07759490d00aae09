package nl.valvato.my

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  // The JS app registered under this name is the phone app.
  override fun getMainComponentName(): String = "app"
}
