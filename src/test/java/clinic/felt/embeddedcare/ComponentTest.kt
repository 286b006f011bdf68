/*
 * Drives ComponentFragment under Robolectric, both added directly to a container and hosted
 * through the Component composable, and plays the page by publishing topics and answering the
 * page-height script. Each test checks the loaded route, the page context, the skeleton loader's
 * size and the view height. The xhdpi qualifier sets a density of 2, so every pixel height checked
 * is twice the CSS figure the page gives.
 */
package clinic.felt.embeddedcare

import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.compose.setContent
import androidx.core.view.children
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "xhdpi")
class ComponentTest : HostTest() {
    /**
     * Null once the skeleton loader has been taken out of the fragment's FrameLayout; singleOrNull
     * also gives null if two were present.
     */
    private fun ComponentFragment.loader() = (view as FrameLayout).children.filterIsInstance<SkeletonLoader>().singleOrNull()

    /**
     * Besides draining posted work, advances the main looper clock by one second so that steps
     * posted with a delay after a topic, such as revealing the web view, get to run.
     */
    private fun settle() {
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Answers the page-height script as the page would. */
    private fun ComponentFragment.answerHeight(height: String) {
        // Hands the given string to the callback of the most recent evaluateJavascript call, as
        // the page would return its height.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(height)
        settle()
    }

    @Test
    fun aComponentLoadsItsRouteAndTakesThePageHeight() {
        val fragment = ComponentFragment.create(ComponentExperience.TriagedCallToAction, mapOf("title" to "Hi"))
        activity.setContentView(FrameLayout(activity).apply { id = 7 })
        activity.supportFragmentManager.beginTransaction().add(7, fragment).commitNow()
        idle()

        assertEquals("$testWebAppURL/triaged-cta", shadowOf(fragment.webView).lastLoadedUrl)
        val context = fragment.pageContext()
        assertEquals("/triaged-cta", context.getString("startingRoute"))
        assertEquals("""{"title":"Hi"}""", context.getJSONObject("component").toString())
        assertEquals(ComponentSize.Medium, fragment.loader()!!.size)
        // Until a height arrives the view takes the loader's size: a medium loader is 400 px at
        // xhdpi.
        assertEquals(400, fragment.view!!.layoutParams.height)
        assertEquals(0f, fragment.webView!!.alpha)

        fragment.publish("contentLoaded")
        // 250 CSS px times the density of 2 gives the 500 px checked below; the loader is removed
        // and the web view becomes opaque.
        fragment.answerHeight("250")
        assertEquals(null, fragment.loader())
        assertEquals(1f, fragment.webView!!.alpha)
        assertEquals(500, fragment.view!!.layoutParams.height)

        // A layout update asks for the height again, so 300 becomes 600 px.
        fragment.publish("layoutUpdated")
        fragment.answerHeight("300")
        assertEquals(600, fragment.view!!.layoutParams.height)
    }

    @Test
    fun theComposableHostsTheExperienceAndHandsOnDismiss() {
        var dismissed = false
        activity.setContent { Component(ComponentExperience.DismissableCallToAction, onDismiss = { dismissed = true }) }
        settle()

        val fragment = fragments<ComponentFragment>().single()
        assertEquals("$testWebAppURL/dismissable-cta", shadowOf(fragment.webView).lastLoadedUrl)
        assertEquals(ComponentSize.Large, fragment.loader()!!.size)
        assertEquals(800, fragment.view!!.layoutParams.height)

        fragment.publish("dismiss")
        assertTrue(dismissed)
    }

    @Test
    fun aPublishWithoutATopicIsRejected() {
        activity.setContent { Component(ComponentExperience.TriagedCallToAction) }
        settle()
        val fragment = fragments<ComponentFragment>().single()

        // JSONObject.put with a null topic drops the key, so the plugin rejects the call; with a
        // real callback id the rejection is evaluated in the web view. Since "contentLoaded"
        // travels as data, not as the topic, the loader stays.
        fragment.publish(null, "contentLoaded", callbackId = "1")
        assertTrue(shadowOf(fragment.webView).lastEvaluatedJavascript.contains("A topic is required"))
        assertFalse(fragment.loader() == null)

        // A topic that no one listens for still resolves successfully.
        fragment.publish("unheard", callbackId = "2")
        assertTrue(shadowOf(fragment.webView).lastEvaluatedJavascript.contains(""""callbackId":"2","pluginId":"PubSub","methodName":"publish","success":true"""))
    }
}
