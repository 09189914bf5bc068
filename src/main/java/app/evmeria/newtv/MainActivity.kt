/*
 * Hosts the React Native app in an Android activity, naming its root component and building the
 * delegate that starts it.
 */
package app.evmeria.newtv

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /**
   * Must match the name the JavaScript bundle registers its root component under, or launch fails.
   */
  override fun getMainComponentName(): String = "evmeria_tvos"
  /**
   * Whether the Fabric renderer is used follows the build's new-architecture flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled)
}
