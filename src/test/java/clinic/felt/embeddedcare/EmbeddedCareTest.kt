/*
 * Checks EmbeddedCare.shared as a host app sees it. Initialization from an SDK key sets the web
 * app URL and starts Statsig. Presentation goes into the right activity, and the account feeds
 * both the Statsig user and the page context. Deep links and notifications carrying a felt-route
 * are handled, and gates and events pass through Statsig. Each test starts from HostTest's setup:
 * a staging key that points at testWebAppURL, and no account.
 */
package clinic.felt.embeddedcare

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.statsig.androidlocalevalsdk.Statsig
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class EmbeddedCareTest : HostTest() {
    /**
     * Messages logged under the tag, oldest first, so last() is the newest.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun initializeConfiguresTheWebAppAndStatsig() {
        assertEquals(testWebAppURL, EmbeddedCare.shared.webAppUrl)
        // The staging channel reaches Statsig as its tier environment parameter.
        assertTrue(logs("Statsig").last().endsWith("with environment {tier=staging}"))

        initialize("""{"appId":"app","channel":"production","statsigKey":"client-key"}""")
        assertEquals("https://app.production.felt.clinic", EmbeddedCare.shared.webAppUrl)
    }

    @Test
    fun initializeThrowsOnAMalformedKeyAndOnlyLogsAStatsigFailure() {
        // A key that does not decode to JSON throws and leaves the earlier URL in place.
        assertThrows(IllegalArgumentException::class.java) { initialize("not json") }
        assertEquals(testWebAppURL, EmbeddedCare.shared.webAppUrl)

        // A blank statsigKey makes Statsig's initialize fail. That failure is only logged, and the
        // web app URL from this key still takes effect.
        initialize("""{"appId":"other","channel":"dev","statsigKey":" "}""")
        assertEquals("https://other.dev.felt.clinic", EmbeddedCare.shared.webAppUrl)
        assertTrue("Failed to initialize business optimization" in logs(logTag))
    }

    @Test
    fun xorDecryptRestoresPaddingAndTheUrlSafeAlphabet() {
        // Both inputs lack Base64 padding and the first uses '-' and '_'. Decoding must therefore
        // add the padding back and read the URL-safe alphabet.
        assertEquals("\u0005\u0001", xorDecrypt("-_8"))
        assertEquals("\u0005", xorDecrypt("-w"))
    }

    @Test
    fun theResumedActivityIsTheOnePresentedIn() {
        // This activity is set up after the host's, so it is the last one resumed and the
        // experience goes into its fragment manager rather than the host's. It is torn down here
        // because @After only stops the host.
        val second = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        EmbeddedCare.shared.presentExperience(FullScreenExperience.HomeScreen)
        idle()

        assertTrue(fragments<FullScreenFragment>().isEmpty())
        assertEquals(1, second.get().supportFragmentManager.fragments.size)
        second.pause().stop().destroy()
    }

    @Test
    fun accountSetsStatsigUserAndThePageContext() {
        val patient = Patient("p1", Patient.RelationshipToAccountHolder.FamilyMember, birthDate = LocalDate(2015, 3, 1))
        // Setting an account also sets the Statsig global user from its id and email.
        EmbeddedCare.shared.account = Account("a1", email = "a@felt.clinic", selectedPatient = patient)
        val user = Statsig.getClient().getGlobalUser()!!
        assertEquals("a1" to "a@felt.clinic", user.userID to user.getEmail())

        EmbeddedCare.shared.presentExperience(FullScreenExperience.HomeScreen)
        idle()
        val context = fragments<FullScreenFragment>().single().pageContext()
        assertEquals("/home", context.getString("startingRoute"))
        val selected = context.getJSONObject("account").getJSONObject("selectedPatient")
        // The relationship enum reaches the page by its name, and the birth date as an ISO date
        // string.
        assertEquals("FamilyMember", selected.getString("relationshipToAccountHolder"))
        assertEquals("2015-03-01", selected.getString("birthDate"))

        EmbeddedCare.shared.account = null
        // Clearing the account leaves a global user with no ID, and the context then carries no
        // account key.
        assertNull(Statsig.getClient().getGlobalUser()!!.userID)
        assertFalse(EmbeddedCare.shared.createContext(emptyMap()).containsKey("account"))
    }

    @Test
    fun deepLinksAndNotificationsPresentTheirRoute() {
        // Without a felt-route query parameter or key, neither handler presents anything and both
        // return false.
        assertFalse(EmbeddedCare.shared.handleURL("https://host.example/care?other=/home"))
        assertFalse(EmbeddedCare.shared.handleNotification(mapOf("title" to "Hi")))
        assertFalse(EmbeddedCare.shared.handleNotification(Bundle()))
        idle()
        assertTrue(fragments<FullScreenFragment>().isEmpty())

        // Each handled route replaces the full-screen fragment on screen, so exactly one remains,
        // with the latest route.
        assertTrue(EmbeddedCare.shared.handleURL("https://host.example/care?felt-route=/home"))
        idle()
        assertEquals("/home", fragments<FullScreenFragment>().single().route)
        assertTrue(EmbeddedCare.shared.handleNotification(mapOf("felt-route" to "/pricing")))
        idle()
        assertEquals("/pricing", fragments<FullScreenFragment>().single().route)
        assertTrue(EmbeddedCare.shared.handleNotification(Bundle().apply { putString("felt-route", "/value-props") }))
        idle()
        assertEquals("/value-props", fragments<FullScreenFragment>().single().route)
    }

    @Test
    fun featureGatesAndEventsGoThroughStatsig() {
        // The gate table starts empty, so every gate fails until one is put in by name;
        // FeatureGate.GlobalRollout is looked up as "global_rollout".
        assertFalse(EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout))
        Statsig.getClient().gates["global_rollout"] = true
        assertTrue(EmbeddedCare.shared.checkFeatureGate(FeatureGate.GlobalRollout))
        assertFalse(EmbeddedCare.shared.checkFeatureGate("other_gate"))
        Statsig.getClient().gates.clear()

        EmbeddedCare.shared.account = Account("a1")
        // The event carries no user of its own, so the log names the account's id, a1.
        EmbeddedCare.shared.logEvent("tapped", "cta", mapOf("screen" to "home"))
        assertEquals("event tapped value=cta metadata={screen=home} user=a1", logs("Statsig").last())
    }
}
