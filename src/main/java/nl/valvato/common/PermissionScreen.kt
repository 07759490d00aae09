/*
 * Shows a message asking for location permission, with one button that requests
 * ACCESS_FINE_LOCATION through the car context.
 */
package nl.valvato.common

import android.Manifest
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.OnRequestPermissionsListener
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

class PermissionScreen(carContext: CarContext) : Screen(
  carContext
) {
  override fun onGetTemplate(): Template {
    return MessageTemplate.Builder(carContext.getString(R.string.LOCATION_PERMISSION))
      .setHeaderAction(Action.APP_ICON)
      .addAction(
        Action.Builder()
          .setTitle(carContext.getString(R.string.PERMISSION_TITLE))
          .setBackgroundColor(CarColor.BLUE)
          .setOnClickListener(
            this::requestPermission
          )
          .build()
      )
      .build()
  }

  /**
   * The listener handles both outcomes. A grant pushes ProvideFeedbackScreen on top of this
   * screen. A rejection shows a short toast that repeats the permission message and leaves the
   * user here to try again.
   */
  private fun requestPermission() {
    val requestedPermissions: MutableList<String> = mutableListOf()
    requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
    carContext.requestPermissions(
      requestedPermissions,
      OnRequestPermissionsListener { granted: List<String>, rejected:
                                     List<String> ->
        if (granted.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
          screenManager.push(
            ProvideFeedbackScreen(carContext)
          )
        }
        // The two checks are separate, so if the permission is in neither list, nothing happens.
        if (rejected.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
          CarToast.makeText(
            carContext,
            carContext.getString(R.string.LOCATION_PERMISSION),
            CarToast.LENGTH_SHORT
          )
            .show()
        }
      }
    )
  }
}
