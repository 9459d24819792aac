/*
 * Carries a file string as an extra property on Dokka content nodes, with the companion object
 * serving as its property key.
 */
package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.model.properties.ExtraProperty
import org.jetbrains.dokka.pages.ContentNode

internal data class DocumentationOrigin(val file: String) : ExtraProperty<ContentNode> {

    companion object : ExtraProperty.Key<ContentNode, DocumentationOrigin>

    override val key: Companion
        get() = Companion
}
