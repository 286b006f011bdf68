/*
 * Describes a patient as a serializable record in which only id is required; every other field
 * defaults to null except the relationship, which defaults to Self.
 */
package clinic.felt.embeddedcare

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a property missing from decoded input takes its default, so input
 * with only an id still decodes.
 */
@Serializable
data class Patient(
    val id: String,
    val relationshipToAccountHolder: RelationshipToAccountHolder = RelationshipToAccountHolder.Self,
    val firstName: String? = null,
    val lastName: String? = null,
    val gender: Gender? = null,
    val genderIdentity: GenderIdentity? = null,
    val phone: String? = null,
    val email: String? = null,
    val birthDate: LocalDate? = null,
    val preferredLanguage: String? = null,
    val custom: Map<String, String>? = null
) {
    /**
     * Each constant keeps a lowercase string in value; the generated serializer encodes enums by
     * constant name, such as Male, not by value.
     */
    enum class Gender(val value: String) {
        Male("male"),
        Female("female"),
        Other("other"),
        Unknown("unknown");
    }

    enum class GenderIdentity(val value: String) {
        Male("male"),
        Female("female"),
        Transgender("transgender"),
        /**
         * This value has a hyphen, so lowercasing the name NonBinary does not yield it.
         */
        NonBinary("non-binary"),
        Other("other"),
        Unknown("unknown");
    }

    enum class RelationshipToAccountHolder(val value: String) {
        Self("self"),
        /**
         * This value stays camel case rather than lowercase.
         */
        FamilyMember("familyMember"),
        Other("other");
    }
}
