/*
 * Embeds one web route as a sized component. The route and string-only custom values travel
 * through the arguments bundle, and setup turns them into the URL, the initial context and PubSub
 * handlers before handing off to super.setup. A skeleton loader covers the transparent web view
 * until the page reports ContentLoaded. The fragment then fades the loader out and fades the web
 * view in. It resizes its own view to the height of the page's content element, falling back to a
 * fixed height chosen by size.
 */
package clinic.felt.embeddedcare

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.compose.AndroidFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ComponentFragment : WebFragment() {

    /**
     * Read only in setup, so it must be assigned before setup runs to reach the loader.
     */
    var loadingFillColor: Int = Color.GRAY

    /**
     * Called on each Dismiss topic; the Component composable reassigns it on every update.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * Pixel height: the element's CSS height times display density, or null until the page reports
     * one.
     */
    private var contentHeight: Double? = null

    private var size = ComponentSize.Medium

    override fun setup(savedInstanceState: Bundle?) {
        webView?.setBackgroundColor(Color.TRANSPARENT)

        val serverURL = EmbeddedCare.shared.webAppUrl

        // Without a base URL, no route, context or plugins are configured, and only the base setup
        // runs.
        if (serverURL == null) {
            logNotInitialized()
            super.setup(savedInstanceState)
            return
        }

        // makeArguments always stores the route; arguments without it make the non-null assertion
        // throw.
        val route = requireArguments().getString(ARG_ROUTE)!!

        val contextOverrides = mutableMapOf<String, JsonElement>(
            "startingRoute" to JsonPrimitive(route)
        )

        val custom = requireArguments().getBundle(ARG_CUSTOM)
        // Only string values are copied and other keys are dropped; a missing bundle yields an
        // empty component object.
        contextOverrides["component"] = JsonObject(buildMap {
            custom?.keySet()?.forEach { key ->
                custom.getString(key)?.let { value ->
                    put(key, JsonPrimitive(value))
                }
            }
        })

        this.serverURL = serverURL
        // The route is appended with no separator added.
        url = "$serverURL$route"

        initialContext = EmbeddedCare.shared.createContext(contextOverrides)

        // The dismissable call to action gets Large, so an 800 px fallback instead of 400.
        this.size = if (route == ComponentExperience.DismissableCallToAction.route) {
            ComponentSize.Large
        } else {
            ComponentSize.Medium
        }

        PubSub().also { pubsub ->
            pubsub.subscribe(Topic.ContentLoaded) { onContentLoaded() }
            pubsub.subscribe(Topic.Dismiss) { onDismiss?.invoke() }
            pubsub.subscribe(Topic.LayoutUpdated) { retrieveDocumentContentHeight() }
            pubsub.subscribe(Topic.Navigate) { EmbeddedCare.shared.handleNavigateEvent(it) }
            pubsub.subscribe(Topic.Error) { EmbeddedCare.shared.handleErrorEvent(it) }

            initialPluginInstances.add(PubSubPlugin(pubsub))
        }

        // contentHeight is still null here, so this applies the size fallback without animation.
        updateHeight()

        // After restoration no loader is added and the web view's alpha is left unchanged.
        if (savedInstanceState == null) {
            val container = view as FrameLayout

            val loader = SkeletonLoader(requireContext()).apply {
                size = this@ComponentFragment.size
                fillColor = this@ComponentFragment.loadingFillColor
            }

            container.addView(loader)
            webView?.alpha = 0F
        }

        super.setup(savedInstanceState)
    }

    private fun onContentLoaded() {
        val container = view as FrameLayout
        // Assumes the loader is the last child; otherwise only the web view fades in.
        val view = container.children.last()

        if (view is SkeletonLoader) {
            view.animate().apply {
                alpha(0F)

                withEndAction {
                    container.removeView(view)
                }
            }
        }

        webView?.animate()?.apply {
            alpha(1F)
        }

        retrieveDocumentContentHeight()
    }

    private fun retrieveDocumentContentHeight() {
        val script = """
        (function() {
            var selector = document.querySelector("[data-name='felt-content']");
            if (selector !== null) {
                return selector.offsetHeight;
            }
            return null;
        })()
        """

        webView?.evaluateJavascript(script) { value ->
            value?.toDoubleOrNull()?.let { height ->
                EmbeddedCare.shared.scope.launch(Dispatchers.Main) {
                    val density = resources.displayMetrics.density

                    contentHeight = height * density

                    updateHeight(animated = true)
                }
            }
        }
    }

    private fun updateHeight(animated: Boolean = false) {
        val view = view ?: return
        val params = (view.layoutParams ?: return)

        // Fallbacks are raw pixels, not scaled by density.
        val height = contentHeight ?: when (size) {
            ComponentSize.Medium -> 400
            ComponentSize.Large -> 800
        }

        if (animated) {
            // Animates from the current height; toInt truncates, so 500.7 becomes 500.
            ValueAnimator.ofInt(params.height, height.toInt()).also { anim ->
                anim.addUpdateListener {
                    (it.animatedValue as? Int)?.let { value ->
                        params.height = value

                        view.requestLayout()
                    }
                }

                anim.start()
            }
        } else {
            params.height = height.toInt()

            view.requestLayout()
        }
    }

    companion object {
        private const val ARG_ROUTE = "route"
        private const val ARG_CUSTOM = "custom"

        /**
         * Nests the custom map as a string-only bundle that setup reads back key by key.
         */
        internal fun makeArguments(experience: ComponentExperience, custom: Map<String, String>): Bundle {
            return bundleOf(
                ARG_ROUTE to experience.route,
                ARG_CUSTOM to Bundle().also { bundle ->
                    custom.forEach { (key, value) ->
                        bundle.putString(key, value)
                    }
                }
            )
        }

        fun create(experience: ComponentExperience, custom: Map<String, String> = emptyMap()): ComponentFragment {
            return ComponentFragment().apply {
                arguments = makeArguments(experience, custom = custom)
            }
        }
    }
}

// Hosts a ComponentFragment for the given experience, recreated whenever the experience changes.
@Composable
fun Component(
    experience: ComponentExperience,
    modifier: Modifier = Modifier,
    custom: Map<String, String> = emptyMap(),
    onDismiss: (() -> Unit)? = null
) {
    key(experience) {
        // remember keyed on onDismiss keeps one update lambda until the callback changes, and that
        // lambda copies the current callback into the fragment.
        AndroidFragment<ComponentFragment>(
            modifier = modifier,
            arguments = ComponentFragment.makeArguments(experience, custom),
            onUpdate = remember(onDismiss) {
                { fragment -> fragment.onDismiss = onDismiss }
            }
        )
    }
}
