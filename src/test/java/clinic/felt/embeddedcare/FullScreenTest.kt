/*
 * Presents full-screen experiences into the host activity. The tests check the impression event,
 * the route the web view loads and the overlays shown until content loads. They also cover
 * replacement in place, dismissal by button, back press and page topic, and the page's navigate
 * and error topics.
 */
package clinic.felt.embeddedcare

import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.view.children
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class FullScreenTest : HostTest() {
    /**
     * Uses "test" as the entrypoint, which shows up in the impression event's metadata.
     */
    private fun present(experience: FullScreenExperience): FullScreenFragment {
        EmbeddedCare.shared.presentExperience(experience, "test")
        idle()
        return fragments<FullScreenFragment>().single()
    }

    /**
     * The class of each child of the fragment's root, in order, so a test can see which overlays
     * remain.
     */
    private val FullScreenFragment.overlays get() = (view as FrameLayout).children.map { it.javaClass }.toList()

    @Test
    fun presentExperienceShowsTheRouteOnceAndReplacesItInPlace() {
        val pricing = present(FullScreenExperience.PricingScreen)
        // No account is set in @Before, so the event has user=null.
        assertEquals("event impression value=null metadata={entrypoint=test, route=/pricing} user=null",
            ShadowLog.getLogsForTag("Statsig").last().msg)
        assertEquals("$testWebAppURL/pricing", shadowOf(pricing.webView).lastLoadedUrl)
        assertEquals(listOf(FeltWebView::class.java, ProgressBar::class.java, ImageButton::class.java), pricing.overlays)
        // The fragment sits in the activity's content view.
        assertEquals(android.R.id.content, pricing.id)

        // Presenting the route already on screen returns the same fragment instead of adding a
        // second.
        assertEquals(pricing, present(FullScreenExperience.PricingScreen))

        val home = present(FullScreenExperience.HomeScreen)
        assertEquals("$testWebAppURL/home", shadowOf(home.webView).lastLoadedUrl)
        assertEquals(android.R.id.content, home.id)
        // The replacement keeps a single back-stack entry, so the one back press below removes the
        // full-screen fragment entirely.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(fragments<FullScreenFragment>().isEmpty())
    }

    @Test
    fun contentLoadedRemovesTheOverlays() {
        val fragment = present(FullScreenExperience.HomeScreen)
        fragment.publish("contentLoaded")
        // Only the web view remains once the progress bar and the dismiss button are gone.
        assertEquals(listOf(FeltWebView::class.java), fragment.overlays)
    }

    @Test
    fun theDismissButtonAndThePageDismissIt() {
        (present(FullScreenExperience.HomeScreen).view as FrameLayout).children.filterIsInstance<ImageButton>().single().performClick()
        // The click's removal is posted, hence the idle; publish idles on its own.
        idle()
        assertTrue(fragments<FullScreenFragment>().isEmpty())

        present(FullScreenExperience.PricingScreen).publish("dismiss")
        assertTrue(fragments<FullScreenFragment>().isEmpty())
    }

    @Test
    fun thePageNavigatesAndReportsErrors() {
        val fragment = present(FullScreenExperience.HomeScreen)
        fragment.publish("navigate", "/pricing")
        assertEquals("/pricing", fragments<FullScreenFragment>().single().route)

        // navigate takes a route either as a string or in a JSONObject under "route". Each one
        // replaces the fragment, so the new fragment is looked up again.
        fragments<FullScreenFragment>().single().publish("navigate", JSONObject().put("route", "/value-props"))
        val current = fragments<FullScreenFragment>().single()
        assertEquals("/value-props", current.route)

        // Without a route, navigate leaves the current fragment in place.
        current.publish("navigate", JSONObject())
        assertEquals(current, fragments<FullScreenFragment>().single())

        current.publish("error", JSONObject().put("message", "payment failed"))
        assertEquals("Embedded Care Error: payment failed", ShadowLog.getLogsForTag(logTag).last().msg)
    }
}
