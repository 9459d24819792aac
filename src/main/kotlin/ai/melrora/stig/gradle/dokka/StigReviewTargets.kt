package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.engine.docs.StigModelDocumentation
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.review.ReviewIdentity
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File

/**
 * The review target of a model entity, or of one of its attributes ([valueName]), as the HTML attributes of the
 * element that shows it; none while review is off. `id` is the anchor of the target, `data-review-key` its stable
 * key ([ReviewIdentity.targetKey]), `data-review-metadata` what the renderer records in `stig-review-targets.json`.
 */
internal class StigReviewTargets(private val configuration: StigDokkaConfiguration) {
    private val mapper = ObjectMapper()

    fun attributes(
        entity: MetamodelEntity,
        valueName: String,
        workProductId: String?,
        authors: List<String>,
        sourceFile: File,
        line: Int?,
    ): Map<String, String> {
        if (!configuration.review.enabled) return emptyMap()
        val entityId = StigModelDocumentation.stableId(entity)
        val reference = if (valueName.isEmpty()) entityId else "$entityId.$valueName"
        val key = ReviewIdentity.targetKey(reference)
        // Source paths are recorded relative to the project root when it is known.
        val source = configuration.projectRoot.takeIf(String::isNotBlank)
            ?.let { root -> sourceFile.absoluteFile.relativeToOrNull(File(root).absoluteFile)?.invariantSeparatorsPath }
            ?: sourceFile.invariantSeparatorsPath
        val metadata = mapOf(
            "entityId" to entityId,
            "property" to valueName,
            "workProductId" to workProductId.orEmpty(),
            "authors" to authors,
            "source" to source,
            "line" to line,
        )
        return linkedMapOf(
            "id" to "stig-review-${key.take(16)}",
            "data-review-key" to key,
            "data-review-reference" to reference,
            "data-review-metadata" to mapper.writeValueAsString(metadata),
        )
    }
}
