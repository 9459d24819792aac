/*
 * Plain record for one manifest entry; every field may be null.
 */
package ai.melrora.stig.engine.commands.common

data class ComponentSpec(
    val name: String?,
    val elementDir: String?,
    val gradlePath: String?,
    val basePackage: String?,
    val elementType: String?,
)
