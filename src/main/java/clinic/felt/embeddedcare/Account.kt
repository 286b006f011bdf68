/*
 * Serializable account profile in which every field except id may be absent and defaults to null.
 */
package clinic.felt.embeddedcare

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String,

    val firstName: String? = null,

    val lastName: String? = null,

    val email: String? = null,

    val birthDate: LocalDate? = null,

    val selectedPatient: Patient? = null,
)
