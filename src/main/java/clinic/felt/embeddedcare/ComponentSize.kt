/*
 * Selects the fallback height and skeleton loader size for a component.
 */
package clinic.felt.embeddedcare

enum class ComponentSize {
    Medium,
    Large
}
