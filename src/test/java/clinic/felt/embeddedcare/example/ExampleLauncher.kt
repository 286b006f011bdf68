/*
 * Starts ExampleActivity with a deep link and prints each web fragment's children, height and page
 * context. It then plays contentLoaded and a page height, and afterwards a dismiss. Finally it
 * prints the log lines of the SDK and of Statsig. Fragments are read from the activity's fragment
 * manager after idle has run the activity's coroutine.
 */
package clinic.felt.embeddedcare.example

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.core.view.children
import clinic.felt.embeddedcare.WebFragment
import clinic.felt.embeddedcare.idle
import clinic.felt.embeddedcare.installWebViewPackage
import clinic.felt.embeddedcare.logTag
import clinic.felt.embeddedcare.pageContext
import clinic.felt.embeddedcare.publish
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example host under Robolectric and prints what a user would see, playing the web app's
 * pages as their JavaScript would. Not one of the tests: `mvn test -Dtest=ExampleLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {
    @Test
    fun run() {
        // Must come before building the activity, since the Capacitor bridge checks the web view
        // version.
        installWebViewPackage()
        val deepLink = "https://host.example/open?felt-route=/pricing"
        println("== ExampleActivity starts with the deep link $deepLink")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).setup().get()
        idle()
        fun onScreen() = activity.supportFragmentManager.fragments.filterIsInstance<WebFragment>()
        fun show() = onScreen().forEach { fragment ->
            val views = (fragment.view as ViewGroup).children.joinToString { it.javaClass.simpleName }
            // A negative height is a layout-params constant such as MATCH_PARENT, not pixels, so
            // it is printed as full screen.
            val height = fragment.view!!.layoutParams.height.let { if (it < 0) "full screen" else "$it px high" }
            println("  ${fragment.javaClass.simpleName} loaded ${shadowOf(fragment.webView).lastLoadedUrl}: [$views], $height")
        }
        show()
        onScreen().forEach { println("  ${it.javaClass.simpleName}'s page reads AndroidInitialContext: ${it.pageContext()}") }
        // Expects the component first and the full-screen fragment second in the fragment
        // manager's list; with fewer than two fragments the destructuring throws.
        val (component, fullScreen) = onScreen()

        println("== The pages publish contentLoaded; the component's page is 250 CSS px high")
        onScreen().forEach { it.publish("contentLoaded") }
        // Answers the component's height script as its page would: 250 CSS px.
        shadowOf(component.webView).lastEvaluatedJavascriptCallback.onReceiveValue("250")
        idle()
        // Advances the clock one second so that delayed steps after the height run before the
        // views are shown.
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        show()

        println("== The full-screen page publishes dismiss")
        // publish idles by itself, so the dismissal has taken effect by the time show runs.
        fullScreen.publish("dismiss")
        show()

        println("== Log of the SDK and the Statsig stand-in")
        ShadowLog.getLogs().filter { it.tag == logTag || it.tag == "Statsig" }.forEach { println("  ${it.tag}: ${it.msg}") }
    }
}
