package ai.melrora.stig.gradle.support

import ai.melrora.stig.engine.config.GeneratedAnalysisTransformEntry
import ai.melrora.stig.engine.config.GeneratedAnalysisTransformStatus
import ai.melrora.stig.engine.config.GeneratedAnalysisTransformsFile
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.gradle.api.GradleException
import java.io.File

/** A generated analysis transforms file as read: its entries and the symbols still PROVISIONAL. */
internal data class GeneratedAnalysisTransforms(
    val entries: List<GeneratedAnalysisTransformEntry>,
    val provisionalSymbols: List<String>,
)

/** The identity of a generated entry, the one missing-symbol reports use: its mangled symbol, else its symbol. */
internal fun generatedTransformIdentity(entry: GeneratedAnalysisTransformEntry): String = entry.mangledSymbol ?: entry.symbol

/** Reads and checks [file], the generated analysis transforms of [owner]: schema 2, one entry per identity. */
internal fun loadGeneratedAnalysisTransforms(file: File, owner: String): GeneratedAnalysisTransforms {
    val parsed = try {
        jacksonObjectMapper().readValue(file, GeneratedAnalysisTransformsFile::class.java)
    } catch (ex: Exception) {
        throw GradleException("$owner: cannot read the generated analysis transforms ${file.absolutePath}", ex)
    }
    if (parsed.schemaVersion != 2) {
        throw GradleException("$owner: unsupported generated analysis transforms schemaVersion=${parsed.schemaVersion}; expected 2: ${file.absolutePath}")
    }
    val duplicates = parsed.entries.groupBy(::generatedTransformIdentity).filterValues { it.size > 1 }.keys
    if (duplicates.isNotEmpty()) {
        throw GradleException("$owner: duplicate generated analysis transform(s) ${duplicates.sorted()}: ${file.absolutePath}")
    }
    return GeneratedAnalysisTransforms(
        parsed.entries,
        parsed.entries.filter { it.status == GeneratedAnalysisTransformStatus.PROVISIONAL }.map { it.symbol },
    )
}
