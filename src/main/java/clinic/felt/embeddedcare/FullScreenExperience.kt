package clinic.felt.embeddedcare

/**
 * Represents a full-screen experience in the application with an associated route.
 *
 * @property route The route associated with the full-screen experience.
 */
public class FullScreenExperience internal constructor(internal val route: String) {
    /**
     * Routes are appended directly to the web app URL, so each starts with a slash. The
     * constructor is internal, so outside this module only these entries exist.
     */
    public companion object {
        /**
         * A predefined full-screen experience for the home screen.
         */
        public val HomeScreen: FullScreenExperience =  FullScreenExperience(route = "/home")

        /**
         * A predefined full-screen experience for the value proposition screen.
         */
        public val ValuePropositionScreen: FullScreenExperience =  FullScreenExperience(route = "/value-props")

        /**
         * A predefined full-screen experience for the pricing screen.
         */
        public val PricingScreen: FullScreenExperience =  FullScreenExperience(route = "/pricing")
    }
}
