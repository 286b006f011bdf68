package clinic.felt.embeddedcare

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FullScreenTest : HostTest() {
    @Test
    fun presentExperienceLoadsTheRouteInABridge() {
        EmbeddedCare.shared.presentExperience(FullScreenExperience.PricingScreen, "test")
        idle()

        val fragment = fragments<FullScreenFragment>().single()
        assertEquals("$testWebAppURL/pricing", shadowOf(fragment.webView).lastLoadedUrl)
    }
}
