/*
 * Finds which native build artifacts define a chosen set of LLVM symbols. nativeProviderArtifacts
 * takes CppLink and CppArchive actions from a Bazel action-graph JSON and picks their outputs plus
 * object, archive and shared-library inputs. nativeProviderReviewSymbols gathers canonical symbol
 * names from a proposal. collectNativeSymbolProviders resolves the artifact paths, detects each
 * file's format, hashes it and runs llvm-nm in batches, then keeps only the records for the chosen
 * symbols in a schema-tagged report map. parseNativeProviderSymbols turns llvm-nm output into
 * definition records.
 */
package ai.melrora.stig.gradle.tasks.analysis

import ai.melrora.stig.engine.config.canonicalLlvmSymbol
import ai.melrora.stig.engine.types.StigLlvmToolchain
import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayOutputStream
import java.io.File
import org.gradle.process.ExecOperations

/**
 * Names come from the keys of originalFunctionBehaviors and from each active transform, where a
 * textual mangledSymbol is used in place of symbol. Blank names are dropped before
 * canonicalLlvmSymbol, and the set then merges names that canonicalize to the same value.
 */
fun nativeProviderReviewSymbols(proposal: JsonNode): Set<String> {
    val behavioralSymbols = proposal.path("originalFunctionBehaviors").fieldNames().asSequence().toList()
    // A missing JSON path yields a MissingNode, which iterates as empty, so an absent manifest or
    // transform list adds no names.
    val transformedSymbols = proposal.path("manifest").path("activeTransforms").flatMap { transform ->
        transform.path("matchedSymbols").map { it.path("mangledSymbol").takeIf { node -> node.isTextual }?.asText() ?: it.path("symbol").asText() } +
            transform.path("p5InputMatchedSymbols").map { it.asText() }
    }
    return (behavioralSymbols + transformedSymbols).filter(String::isNotBlank).map(::canonicalLlvmSymbol).toSet()
}

internal fun nativeProviderArtifacts(root: JsonNode): List<StigNativeProviderArtifact> {
    val graph = BazelActionArtifactGraph(root)
    val targetLabels = root.path("targets").associate { it.path("id").asText() to it.path("label").asText() }
    val linkActions = root.path("actions").filter { it.path("mnemonic").asText() in setOf("CppLink", "CppArchive") }
    return linkActions.flatMap { action ->
        val outputs = action.path("outputIds").map { it.asText() }.toSet()
        (graph.inputIds(action) + outputs).mapNotNull { id ->
            val path = graph.path(id) ?: return@mapNotNull null
            // Outputs are kept whatever their name, while inputs are kept only if they end in .o,
            // .lo, .a, .so or a versioned .so such as libx.so.1.2.
            if (id !in outputs && !Regex(""".*\.(?:o|lo|a|so(?:\.[0-9.]+)?)$""").matches(path)) return@mapNotNull null
            // An output's role includes the action mnemonic, for example CppLink_OUTPUT. The same
            // artifact seen in several actions collapses under distinct, and sorting by path, role
            // and actionKey gives a stable order.
            StigNativeProviderArtifact(
                path = path,
                actionKey = action.path("actionKey").asText().takeIf(String::isNotBlank),
                target = targetLabels[action.path("targetId").asText()],
                role = if (id in outputs) "${action.path("mnemonic").asText()}_OUTPUT" else "LINK_INPUT_CANDIDATE",
            )
        }
    }.distinct().sortedWith(compareBy(StigNativeProviderArtifact::path, StigNativeProviderArtifact::role, StigNativeProviderArtifact::actionKey))
}

internal fun parseNativeProviderSymbols(text: String): List<StigNativeSymbolDefinition> =
    text.lineSequence().filter(String::isNotBlank).map { line ->
        val separator = line.lastIndexOf(": ")
        // Splitting on the last ": " lets the provider path itself contain that sequence. A line
        // without the separator, or with it at index 0, fails here.
        require(separator > 0) { "Unsupported pinned llvm-nm provider record: $line" }
        val providerField = line.substring(0, separator)
        val symbolFields = line.substring(separator + 2).trim().split(Regex("""\s+"""))
        // For "lib.a[x.o]: foo T 0 10" the fields are foo and T, and the type must be a single
        // character.
        require(symbolFields.size >= 2 && symbolFields[1].length == 1) { "Invalid pinned llvm-nm symbol record: $line" }
        val memberStart = providerField.lastIndexOf('[')
        // A provider such as lib.a[x.o] gives artifact lib.a and member x.o. A plain path gives a
        // null member.
        val isArchiveMember = memberStart >= 0 && providerField.endsWith(']')
        StigNativeSymbolDefinition(
            artifact = if (isArchiveMember) providerField.substring(0, memberStart) else providerField,
            member = if (isArchiveMember) providerField.substring(memberStart + 1, providerField.length - 1) else null,
            symbol = symbolFields[0],
            type = symbolFields[1],
        )
    }.toList()

internal fun collectNativeSymbolProviders(
    artifacts: List<StigNativeProviderArtifact>,
    execroot: File,
    execOperations: ExecOperations,
    selectedSymbols: Set<String>,
    progress: (Int, Int) -> Unit,
): Map<String, Any?> {
    // Relative paths resolve under execroot. canonicalFile makes aliases of one file deduplicate
    // and match the keys in definitionsByArtifact.
    fun resolved(path: String): File = File(path).let { if (it.isAbsolute) it else execroot.resolve(path) }.canonicalFile
    val uniqueArtifacts = artifacts.map { resolved(it.path) }.distinct()
    val readable = uniqueArtifacts.filter(File::isFile)
    val formats = readable.associateWith(::nativeProviderFormat)
    // Files with no recognised format are never passed to llvm-nm or hashed.
    val supported = readable.filter { formats[it] != null }
    val hashes = supported.associateWith(::analysisSha256)
    val records = mutableListOf<StigNativeSymbolDefinition>()
    var analysed = 0
    // Shared libraries are run separately so that --dynamic is added only for them.
    supported.groupBy { Regex(""".*\.so(?:\.[0-9.]+)?$""").matches(it.name) }.forEach { (dynamic, files) ->
        files.chunked(64).forEach { batch ->
            val output = ByteArrayOutputStream()
            // Each call covers at most 64 files, and a nonzero exit from llvm-nm throws through
            // assertNormalExitValue.
            execOperations.exec { spec ->
                spec.commandLine(listOf(StigLlvmToolchain.tool("llvm-nm"), "--defined-only", "--extern-only", "--format=posix", "--print-file-name") + (if (dynamic) listOf("--dynamic") else emptyList()) + batch.map(File::getAbsolutePath))
                spec.standardOutput = output
            }.assertNormalExitValue()
            records += parseNativeProviderSymbols(output.toString(Charsets.UTF_8)).filter { it.symbol in selectedSymbols }
            analysed += batch.size
            // The progress count is cumulative across both groups, so 100 files give reports at 64
            // and then 100 out of 100.
            progress(analysed, supported.size)
        }
    }
    // Paths printed by llvm-nm are canonicalized again so they match the File keys produced by
    // resolved.
    val definitionsByArtifact = records.groupBy { File(it.artifact).canonicalFile }
    return linkedMapOf(
        "schemaId" to "ai.melrora.stig/native-symbol-providers",
        "schemaVersion" to 1,
        "status" to when { artifacts.isEmpty() -> "UNAVAILABLE"; supported.size < uniqueArtifacts.size -> "PARTIAL"; else -> "CAPTURED" },
        "limitations" to listOf("Link input definitions are candidates. Resolving the selected archive member requires a linker map. Symbol availability does not establish behavior."),
        "unavailableArtifacts" to uniqueArtifacts.filterNot(File::isFile).map(File::getAbsolutePath),
        "unsupportedArtifacts" to readable.filter { formats[it] == null }.map { mapOf("path" to it.absolutePath, "reason" to "Not an ELF, archive, LLVM bitcode, Mach-O or COFF symbol provider.") },
        "selectedSymbols" to selectedSymbols.sorted(),
        "artifacts" to artifacts.map { artifact ->
            val path = resolved(artifact.path)
            // Entries follow the input order. bytes, format and sha256 are null when the file is
            // missing or its format is unsupported.
            linkedMapOf("path" to artifact.path, "resolvedPath" to path.absolutePath, "bytes" to path.takeIf(File::isFile)?.length(), "role" to artifact.role, "actionKey" to artifact.actionKey, "target" to artifact.target, "format" to formats[path], "sha256" to hashes[path], "status" to when { !path.isFile -> "UNAVAILABLE"; formats[path] == null -> "UNSUPPORTED"; else -> "CAPTURED" })
        },
        "providers" to artifacts.flatMap { artifact ->
            val path = resolved(artifact.path)
            // A definition is reported under every input artifact that resolves to the same file,
            // using that artifact's own role and target.
            definitionsByArtifact[path].orEmpty().map { definition -> linkedMapOf("symbol" to definition.symbol, "symbolType" to definition.type, "artifact" to artifact.path, "member" to definition.member, "sha256" to hashes[path], "role" to artifact.role, "actionKey" to artifact.actionKey, "target" to artifact.target) }
        },
    )
}

fun nativeProviderFormat(file: File): String? {
    // Reads at most 8 bytes, so a shorter file fails every prefix longer than its content.
    val signature = file.inputStream().use { it.readNBytes(8) }
    val magic = signature.map { it.toInt() and 0xff }
    fun StartsWith(vararg bytes: Int) = magic.take(bytes.size) == bytes.toList()
    // Checks run in order and the first match wins.
    return when {
        StartsWith(0x7f, 0x45, 0x4c, 0x46) -> "ELF"
        String(signature, Charsets.US_ASCII) in setOf("!<arch>\n", "!<thin>\n") -> "ARCHIVE"
        StartsWith(0x42, 0x43, 0xc0, 0xde) || StartsWith(0xde, 0xc0, 0x17, 0x0b) -> "LLVM_BITCODE"
        StartsWith(0xfe, 0xed, 0xfa, 0xce) || StartsWith(0xce, 0xfa, 0xed, 0xfe) || StartsWith(0xfe, 0xed, 0xfa, 0xcf) || StartsWith(0xcf, 0xfa, 0xed, 0xfe) || StartsWith(0xca, 0xfe, 0xba, 0xbe) || StartsWith(0xbe, 0xba, 0xfe, 0xca) -> "MACH_O"
        StartsWith(0x4c, 0x01) || StartsWith(0x64, 0x86) || StartsWith(0x64, 0xaa) || StartsWith(0x4d, 0x5a) -> "COFF"
        else -> null
    }
}
