/*
 * Shows the web app at the route carried by a FullScreenExperience, with an optional close button.
 * create stores the route and button flag in the fragment arguments, and setup reads them back.
 * setup then configures the page URL, sets the initial context with the route as startingRoute,
 * and registers a PubSub plugin, all before calling the base setup. Messages from the web page on
 * that PubSub remove the loading overlays, dismiss the fragment, or pass navigation and error
 * events on to EmbeddedCare.shared.
 */
package clinic.felt.embeddedcare

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.setMargins

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * A fragment that displays a full-screen experience within the application.
 * Extends [WebFragment] to support web-based content.
 *
 * @suppress
 */
public class FullScreenFragment : WebFragment() {
    public companion object {
        private const val ARG_ROUTE = "route"
        private const val ARG_DISMISS_BUTTON = "dismiss_button"

        /**
         * Creates a new instance of [FullScreenFragment] with the specified experience and optional dismiss button.
         *
         * @param experience The full-screen experience to display.
         * @param includeDismissButton Whether to include a dismiss button in the fragment's UI.
         * @return A new [FullScreenFragment] instance.
         */
        public fun create(experience: FullScreenExperience, includeDismissButton: Boolean = false): FullScreenFragment {
            val fragment = FullScreenFragment()
            fragment.arguments = bundleOf(
                ARG_ROUTE to experience.route,
                ARG_DISMISS_BUTTON to includeDismissButton
            )

            return fragment
        }
    }

    internal var route: String? = null

    override fun setup(savedInstanceState: Bundle?) {
        // Without a web app URL, setup only logs and runs the base setup, with no route, context,
        // plugin or overlays.
        val serverUrl = EmbeddedCare.shared.webAppUrl ?: run {
            logNotInitialized()

            return super.setup(savedInstanceState)
        }

        // The `!!` relies on the arguments written by create; a fragment built any other way
        // throws here.
        val route = requireArguments().getString(ARG_ROUTE)!!
        val includeDismissButton = requireArguments().getBoolean(ARG_DISMISS_BUTTON)

        this.route = route
        val contextOverrides = mutableMapOf<String, JsonElement>("startingRoute" to JsonPrimitive(route))

        serverURL = serverUrl
        url = serverUrl + route
        initialContext = EmbeddedCare.shared.createContext(contextOverrides)

        val pubsub = PubSub()
        // PubSub.publish runs each of these handlers later, on the main dispatcher.
        pubsub.subscribe(Topic.ContentLoaded) { onContentLoaded() }
        pubsub.subscribe(Topic.Dismiss) { dismiss() }
        pubsub.subscribe(Topic.Navigate) { EmbeddedCare.shared.handleNavigateEvent(it) }
        pubsub.subscribe(Topic.Error) { EmbeddedCare.shared.handleErrorEvent(it) }
        // The plugin list, URL and context are all filled in before super.setup is called below.
        initialPluginInstances.add(PubSubPlugin(pubsub))

        // Overlays are added only on first creation, not when restoring saved state; the root view
        // must be a FrameLayout or the cast throws.
        if (savedInstanceState == null) {
            val contentView = view as FrameLayout

            // The spinner is 250 pixels tall, full width and centered, and sits above the existing
            // content.
            val progressView = ProgressBar(requireContext())
            val progressViewParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 250)
            progressViewParams.gravity = Gravity.CENTER
            contentView.addView(progressView, progressViewParams)

            if (includeDismissButton) {
                val dismissButton = ImageButton(requireContext())
                val closeIcon = ContextCompat.getDrawable(requireContext(), android.R.drawable.ic_menu_close_clear_cancel)
                dismissButton.setImageDrawable(closeIcon)
                dismissButton.setBackgroundColor(Color.TRANSPARENT)
                dismissButton.setOnClickListener { dismiss() }

                // The close button is 120 by 120 pixels, placed at the top left with a 40-pixel
                // margin on every side.
                val dismissButtonParams = FrameLayout.LayoutParams(120, 120)
                dismissButtonParams.gravity = Gravity.TOP or Gravity.LEFT
                dismissButtonParams.setMargins(40)
                contentView.addView(dismissButton, dismissButtonParams)
            }
        }

        super.setup(savedInstanceState)
    }

    private fun onContentLoaded() {
        val contentView = view as FrameLayout

        // Removes children from the end until only one remains or the last one is a WebView. For
        // example, [WebView, ProgressBar, ImageButton] loses the button, then the spinner, and
        // stops at the WebView.
        do {
            val shouldContinue = contentView.children.count() > 1 && contentView.children.last() !is WebView
            if (shouldContinue) {
                contentView.removeView(contentView.children.last())
            }
        } while (shouldContinue)
    }
}
