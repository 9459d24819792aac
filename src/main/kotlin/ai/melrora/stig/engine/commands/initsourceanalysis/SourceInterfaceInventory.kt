package ai.melrora.stig.engine.commands.initsourceanalysis

import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.problems.ProblemSeverity
import java.nio.file.Path

/** A file of a configured repository: the repository, the path in it and the file. */
data class SourceAnalysisFile(val repoName: String, val relativePath: String, val path: Path)

/**
 * How the inventory proves that its topics and fields exist: by compiling a generated schema unit with [clangBinary]
 * and the compile command of [implementationSourceFile] from [compileCommandsFile], with the
 * [generatedSchemaIncludeDirectories] as quote include directories.
 */
data class SourceAnalysisHarnessSchemaValidation(
    val compileCommandsFile: Path,
    val implementationSourceFile: Path,
    val generatedSchemaIncludeDirectories: List<Path> = emptyList(),
    val clangBinary: String,
)

/**
 * Inventory the interface of activity [activityName]: the topics that [topicsFile] maps to the cycle's parameter
 * positions (T1, T2, …), their fields as the implementation header [file] declares them, the ASIL each field carries
 * in [interfacePointsAnnotationFile], at [analysisDepth].
 */
data class SourceInterfaceInventoryRequest(
    val activityName: String,
    val file: SourceAnalysisFile,
    val topicsFile: Path,
    val interfacePointsAnnotationFile: Path? = null,
    val analysisDepth: AnalysisDepth,
    val harnessSchemaValidation: SourceAnalysisHarnessSchemaValidation,
)

/** Whether a topic flows into the activity or out of it. */
enum class SourceInterfaceDirection { SUBSCRIBED, PUBLISHED }

/** A field of a topic: its name, its declared C++ type and the ASIL of its data (null when not annotated). */
data class SourceInterfaceField(val name: String, val type: String, val asil: String? = null)

/** A topic of the activity: its T-number, name, C++ type, direction and fields. */
data class SourceInterfaceTopic(
    val id: String,
    val name: String,
    val type: String,
    val direction: SourceInterfaceDirection,
    val fields: List<SourceInterfaceField> = emptyList(),
)

/** A finding of the inventory or the harness generation, with its severity. */
data class SourceInterfaceDiagnostic(val message: String, val severity: ProblemSeverity)

/**
 * The source interface inventory of one activity (what `writeSourceInterfaceInventory` writes and the harness and
 * `stigImportSpecification` read): the cycle method whose parameters the topics are, its implementation header, depth
 * and topics, and the diagnostics of the scan.
 */
data class SourceInterfaceInventory(
    val schemaVersion: Int = 1,
    val activityName: String,
    val cycleMethod: String? = null,
    val implementationHeaderRepoName: String,
    val implementationHeaderRelativePath: String,
    val analysisDepth: AnalysisDepth,
    val topics: List<SourceInterfaceTopic>,
    val diagnostics: List<SourceInterfaceDiagnostic> = emptyList(),
)

/**
 * Render the analysis harness of activity [activityName]: an instance of [implementationNamespace]::
 * [implementationClassName] (declared in [implementationHeader]) driven through its lifecycle: the initialization the
 * [lifecycleProfile] asks for ([preCycleInitializationMethod], else `init`), then one cycle of each configured analyzer
 * entry point with the topics of [sourceInterfaceInventory] as arguments, read from and written to interface markers
 * at [analysisDepth].
 */
data class SourceAnalysisHarnessRequest(
    val activityName: String,
    val implementationClassName: String,
    val implementationNamespace: String,
    val implementationHeader: SourceAnalysisFile,
    val analysisDepth: AnalysisDepth,
    val lifecycleProfile: SourceCodeAnalysisLifecycleProfile,
    val configuredAnalyzerEntryPoints: List<String>,
    val preCycleInitializationMethod: String? = null,
    val sourceInterfaceInventory: SourceInterfaceInventory,
)

/** The harness source, the interface-marker header it includes, its contract and the diagnostics of the generation. */
data class SourceAnalysisHarnessArtifacts(
    val source: String,
    val interfaceHeader: String,
    val contract: SourceCodeAnalysisHarnessContract,
    val diagnostics: List<SourceInterfaceDiagnostic>,
)
