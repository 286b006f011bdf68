/*
 * Turns an SDK key into a Configuration, keeps track of the app's foreground AppCompatActivity,
 * and shows full-screen experiences as fragments over that activity's content view. initialize
 * must run first. It stores the activity, registers lifecycle callbacks that keep it current, and
 * sets up the feature-gate client and logging. Deep links, notification payloads and navigate
 * events each reduce to a route string, and all of them go through presentExperience. That method
 * either adds a new fragment or swaps the one already shown. The account feeds both the
 * optimization user and the JSON context built for each experience.
 */
package clinic.felt.embeddedcare

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.getcapacitor.CapConfig
import com.getcapacitor.Logger
import com.statsig.androidlocalevalsdk.Statsig
import com.statsig.androidlocalevalsdk.StatsigOptions
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.json.JSONObject

/** @suppress */
private const val DeepLinkingRouteKey = "felt-route"

public class EmbeddedCare {
    public companion object {
        public val shared: EmbeddedCare = EmbeddedCare()
    }

    /**
     * Built from a plain Job with no dispatcher, so coroutines launched here run on
     * Dispatchers.Default, and one failing child cancels the whole scope.
     */
    public val scope: CoroutineScope = CoroutineScope(Job())

    /**
     * Null until initialize runs, and again after the tracked activity stops. While it is null,
     * presentExperience shows nothing.
     */
    private var activity: AppCompatActivity? = null
    private var configuration: Configuration? = null

    public var account: Account? = null
        set(value) {
            // Every assignment, including null, passes the new id and email on, so clearing the
            // account sends null for both.
            field = value

            updateBusinessOptimizationUser(
                account?.id,
                account?.email,
            )
        }

    /**
     * Weak so this field does not keep a removed fragment alive. presentExperience also checks
     * isAdded, because a collected or detached fragment means nothing is showing.
     */
    private var presentedFullScreenFragment: WeakReference<FullScreenFragment>? = null
    public suspend fun initialize(initialActivity: AppCompatActivity, sdkKey: String) {
        this@EmbeddedCare.activity = initialActivity
        val application = initialActivity.application

        // The key is not parsed directly. Its xorDecrypt result must be JSON matching
        // Configuration, otherwise decodeFromString throws and nothing after this point runs.
        val configurationString = xorDecrypt(sdkKey)
        val configuration = Json.decodeFromString<Configuration>(configurationString)

        application.registerActivityLifecycleCallbacks(object: Application.ActivityLifecycleCallbacks {
            // Each resumed AppCompatActivity becomes the presentation target, so experiences open
            // over whichever screen is in front.
            override fun onActivityResumed(activity: Activity) {
                (activity as? AppCompatActivity)?.let {
                    this@EmbeddedCare.activity = it
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Only forget the activity if it is the one currently tracked
                if (this@EmbeddedCare.activity == activity) {
                    this@EmbeddedCare.activity = null
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })

        this@EmbeddedCare.configuration = configuration
        Log.i(logTag, "Initialized")

        // The channel is used both as the tier parameter here and as part of the default web host
        // in webAppUrl.
        val options = StatsigOptions().apply {
            setEnvironmentParameter(
                "tier", configuration.channel
            )
        }

        // Only IllegalArgumentException is caught, so after that failure is logged, setup still
        // continues to Logger.init.
        try {
            Statsig.getClient().initialize(
                application, configuration.statsigKey, options
            )
        } catch (err: IllegalArgumentException) {
            Log.e(logTag, "Failed to initialize business optimization", err)
        }

        Logger.init(
            CapConfig.Builder(application)
                .setLoggingEnabled(false)
                .create()
        )
    }

    /**
     * Starts with startingRoute "/", adds account only when one is set, and puts overrides last so
     * they win. For example, overrides {startingRoute: "/visits"} replace "/".
     */
    internal fun createContext(overrides: Map<String, JsonElement>): JsonObject {
        // Reads account once, so the null check and the encoding see the same value.
        val account = account?.copy()

        return buildJsonObject {
            put("startingRoute", JsonPrimitive("/"))

            if (account != null) {
                put("account", Json.encodeToJsonElement(Account.serializer(), account))
            }

            overrides.forEach { (key, value) ->
                put(key, value)
            }
        }
    }

    /**
     * The impression is logged before the activity check, so it is recorded even when nothing can
     * be shown.
     */
    public fun presentExperience(experience: FullScreenExperience, source: String = "") {
        logEvent(
            "impression",
            metadata = mapOf("entrypoint" to source, "route" to experience.route)
        )

        val activity = this.activity ?: return
        val fragmentManager = activity.supportFragmentManager

        val visibleFragment =
            presentedFullScreenFragment?.get()?.let { if (it.isAdded) it else null }

        if (visibleFragment != null) {
            // Requesting the route already on screen does nothing. A different route replaces the
            // fragment in the same container id.
            if (visibleFragment.route != experience.route) {
                // Replace the presented fragment in place
                val fragment = FullScreenFragment.create(experience, true)
                presentedFullScreenFragment = WeakReference(fragment)
                // The entry added when the visible fragment was first shown is popped and the
                // replacement takes its own, so Back still closes the experience in one step.
                fragmentManager.popBackStack()
                fragmentManager
                    .beginTransaction()
                    .replace(visibleFragment.id, fragment)
                    .addToBackStack(null)
                    .commit()
            }
            return
        }

        val fragment = FullScreenFragment.create(experience, true)
        presentedFullScreenFragment = WeakReference(fragment)
        // The first presentation goes over android.R.id.content with a back stack entry, so Back
        // removes it.
        fragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * An explicit webAppURL wins. Otherwise the host uses appId and channel as its first two
     * labels. The value is null before initialize.
     */
    internal val webAppUrl: String?
        get() = configuration?.webAppURL ?: configuration?.let {
            "https://${it.appId}.${it.channel}.felt.clinic"
        }

    /**
     * Only the felt-route query parameter counts. Any other URL returns false so the caller can
     * handle it itself.
     */
    public fun handleURL(url: String): Boolean {
        val route = Uri.parse(url).getQueryParameter(DeepLinkingRouteKey)

        if (route != null) {
            presentExperience(FullScreenExperience(route))
            return true
        }

        return false
    }

    /**
     * Returns true whenever the route key is present, even if no activity is tracked and nothing
     * is shown.
     */
    public fun handleNotification(data: Map<String, String>): Boolean {
        val route = data[DeepLinkingRouteKey]

        if (route != null) {
            presentExperience(FullScreenExperience(route))
            return true
        }

        return false
    }

    public fun handleNotification(data: Bundle): Boolean {
        val route = data.getString(DeepLinkingRouteKey)

        if (route != null) {
            presentExperience(FullScreenExperience(route))
            return true
        }

        return false
    }

    /**
     * Decoded from the key's JSON. A missing required field fails decoding, while webAppURL may be
     * absent.
     */
    @Serializable
    public data class Configuration(
        public val appId: String,
        public val channel: String,
        public val statsigKey: String,
        public val webAppURL: String? = null,
    )

    /**
     * Accepts a bare route string or a JSONObject with a string route. Other types, or a
     * non-string route, are ignored.
     */
    internal fun handleNavigateEvent(message: Any?) {
        when(message) {
            is String -> presentExperience(FullScreenExperience(message))
            is JSONObject -> if (message.has("route")) {
                (message.get("route") as? String)?.let { route ->
                    presentExperience(FullScreenExperience(route))
                }
            }
        }
    }

    /**
     * Only a JSONObject with a string message field is logged. Anything else is dropped silently.
     */
    internal fun handleErrorEvent(message: Any?) {
        when(message) {
            is JSONObject -> if (message.has("message")) {
                (message.get("message") as? String)?.let { errorMessage ->
                    Log.e(logTag, "Embedded Care Error: $errorMessage")
                }
            }
        }
    }
}
