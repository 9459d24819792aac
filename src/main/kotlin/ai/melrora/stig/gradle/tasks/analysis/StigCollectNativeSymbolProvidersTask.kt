/*
 * Gradle task that takes the single Bazel execution root from the compile database and parses each
 * aquery result file listed in the inputs file, refusing any outside the aquery directory. It
 * pools the native artifacts those queries reference, selects the review symbols from the
 * proposal, and hands both to collectNativeSymbolProviders, which reports progress as it goes. The
 * providers document is written as pretty JSON first. The same document, the parsed queries and an
 * optional action fingerprint then feed captureNativeLibraryEvidence, which fills the library
 * evidence directory.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.gradle.support.StigLogEvent
import ai.melrora.stig.gradle.support.getStigReporter
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Captures native symbol providers and library evidence for the artifacts named by Bazel actions.
 */
@DisableCachingByDefault(
    because = "Captures current native artifacts named by Bazel actions, including newly available files.",
)
abstract class StigCollectNativeSymbolProvidersTask : DefaultTask() {
    /** Process launcher passed to the native symbol-provider collection. */
    @get:Inject
    abstract val execOperations: ExecOperations

    /** Directory containing STIG-owned recursive Bazel-action input-query records. */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val aqueryDirectory: DirectoryProperty

    /** Records whose text after the first tab names an aquery result file. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val aqueryInputsFile: RegularFileProperty

    /** Bazel compile database containing the execution root. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val compileCommandsFile: RegularFileProperty

    /** Proposal whose review symbols select the needed providers. */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val proposalFile: RegularFileProperty

    /** Collected native symbol providers as JSON. */
    @get:OutputFile
    abstract val providersFile: RegularFileProperty

    /** Optional native action input fingerprints, read when the file exists. */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val nativeActionInputsFingerprintFile: RegularFileProperty

    /** Native library evidence; defaults to `libraries` beside the providers file. */
    @get:OutputDirectory
    abstract val libraryEvidenceDirectory: DirectoryProperty

    init {
        // Gradle would otherwise skip the action when the declared inputs are unchanged, but the
        // native artifacts read from the execution root are not declared inputs, so the task
        // reruns on every build.
        outputs.upToDateWhen { false }
        // The default is mapped lazily from providersFile, so it follows any later change to that
        // property unless the directory is set explicitly.
        libraryEvidenceDirectory.convention(project.layout.dir(providersFile.map { output ->
            output.asFile.parentFile.resolve("libraries")
        }))
    }

    @TaskAction
    fun collect() {
        // One mapper is used for every read, for the pretty-printed write and for the valueToTree
        // conversion below.
        val mapper = jacksonObjectMapper()
        val compileCommands = mapper.readTree(compileCommandsFile.get().asFile)
        // Every compile command must share one non-blank directory: entries naming "/a" and "/b"
        // leave two distinct values, so singleOrNull gives null and the task throws; an empty
        // database fails the same way, as does a missing "directory" field, which reads as blank.
        val executionRoot = compileCommands
            .map { command -> command.path("directory").asText() }
            .distinct()
            .singleOrNull()
            ?.takeIf { root -> root.isNotBlank() }
            ?: throw IllegalArgumentException("Native provider capture requires one recorded Bazel execroot.")
        // Canonicalised so that the startsWith check below compares resolved paths on both sides.
        val inputsDirectory = aqueryDirectory.get().asFile.canonicalFile.toPath()
        // Each non-blank line supplies the text after its first tab as a path; a line with no tab
        // is used whole, because substringAfter then returns the full string.
        val queries = aqueryInputsFile.get().asFile.readLines()
            .filter { line -> line.isNotBlank() }
            .map { line ->
                val rawFile = File(line.substringAfter('\t')).canonicalFile
                // Path.startsWith matches whole name elements, so "/x/aq-other" does not count as
                // inside "/x/aq"; a file outside the directory throws before it is parsed.
                require(rawFile.toPath().startsWith(inputsDirectory)) {
                    "Aquery input is outside its task output: $rawFile"
                }
                mapper.readTree(rawFile)
            }
        // Artifacts referenced by several queries are kept once, in first-seen order.
        val referencedArtifacts = queries.flatMap(::nativeProviderArtifacts).distinct()
        val displaySymbols = nativeProviderReviewSymbols(mapper.readTree(proposalFile.get().asFile))
        // The progress callback receives completed and total counts and forwards them as lifecycle
        // PROGRESS events through the STIG reporter.
        val providersDocument = collectNativeSymbolProviders(
            artifacts = referencedArtifacts,
            execroot = File(executionRoot),
            execOperations = execOperations,
            selectedSymbols = displaySymbols,
            progress = { completed, total ->
                getStigReporter().lifecycle(
                    StigLogEvent.PROGRESS,
                    "native symbol-provider artifacts: {}/{}",
                    completed,
                    total,
                )
            },
        )
        val output = providersFile.get().asFile
        // Parents are created first so that the write does not fail on a fresh build directory.
        output.parentFile.mkdirs()
        mapper.writerWithDefaultPrettyPrinter().writeValue(output, providersDocument)
        // orNull avoids a failure when the optional property is unset; a set path that is not an
        // existing file also results in null being passed.
        val actionFingerprint = nativeActionInputsFingerprintFile.orNull?.asFile
            ?.takeIf(File::isFile)
            ?.let(mapper::readTree)
        // Runs after the providers file is written; valueToTree turns the document back into a
        // Jackson tree, so the evidence step receives it in the same JSON form the file holds.
        captureNativeLibraryEvidence(
            providers = mapper.valueToTree(providersDocument),
            queries = queries,
            nativeFingerprint = actionFingerprint,
            output = libraryEvidenceDirectory.get().asFile,
        )
    }

}
