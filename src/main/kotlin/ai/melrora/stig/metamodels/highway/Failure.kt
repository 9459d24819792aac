/*
 * Failure entity with optional severity, occurrence and risk scores, linked to the failures it
 * propagates to; risk is stored as given, not computed here.
 */
package ai.melrora.stig.metamodels.highway

open class Failure(
    override val name: String? = null,
    override val description: String? = null,
    override val asil: ASIL? = null,
    val severity: Float? = null,
    val occurrence: Float? = null,
    val risk: Float? = null,
    val propagatesTo: List<Failure> = emptyList()
) : MetamodelEntity(name, description, asil)
