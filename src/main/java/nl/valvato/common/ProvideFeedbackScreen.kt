/*
 * Shows a welcome message whose single button records that it was seen and then opens the station
 * map.
 */
package nl.valvato.common

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

class ProvideFeedbackScreen(carContext: CarContext) : Screen(
  carContext
) {
  override fun onGetTemplate(): Template {
    return MessageTemplate.Builder(carContext.getString(R.string.WELCOME_MESSAGE))
      .setHeaderAction(Action.APP_ICON)
      .addAction(
        Action.Builder()
          .setTitle(carContext.getString(R.string.LETS_GO))
          .setBackgroundColor(CarColor.BLUE)
          .setOnClickListener {
            // The flag is stored before POIScreen is pushed, and each tap pushes a new POIScreen.
            MyCarAppService.storeValue("seenFeedback", "true")
            // Push the POIScreen to the ScreenManager
            screenManager.push(POIScreen(carContext))
          }
          .build()
      )
      .build()
  }
}
