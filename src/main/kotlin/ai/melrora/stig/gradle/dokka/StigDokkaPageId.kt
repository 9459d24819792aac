/*
 * Builds a page id from the DRI and a hash of its display source sets.
 */
package ai.melrora.stig.gradle.dokka

import org.jetbrains.dokka.links.DRI
import org.jetbrains.dokka.model.DisplaySourceSet

internal fun DRI.stigDokkaPageId(
    sourceSets: Set<DisplaySourceSet>,
): String {
    // Sorting first makes the hash independent of set iteration order.
    val sourceSetsHash = sourceSets
        .sortedBy { it.sourceSetIDs.merged.scopeId + it.sourceSetIDs.merged.sourceSetName }
        .joinToString()
        .hashCode()
    return "$this/$sourceSetsHash"
}
