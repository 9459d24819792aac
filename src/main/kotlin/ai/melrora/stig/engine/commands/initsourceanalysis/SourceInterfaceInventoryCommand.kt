package ai.melrora.stig.engine.commands.initsourceanalysis

import ai.melrora.stig.engine.analysis.CompileCommandEntry
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisHarnessContract
import ai.melrora.stig.engine.commands.initsourcecodeanalysisconfiguration.SourceCodeAnalysisLifecycleProfile
import ai.melrora.stig.engine.types.AnalysisDepth
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.problems.ProblemSeverity
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * The source interface inventory of an activity and the analysis harness generated from it.
 *
 * The topics file maps the cycle's parameter positions to topics:
 * `{"cycleMethod": "step", "topics": [{"id": "T1", "name": "PedalInput", "type": "brake::PedalInput",
 * "direction": "SUBSCRIBED"}, …]}`. The fields of each topic come from its `struct` or `class` in the implementation
 * header, their ASIL from the interface annotation file (`{"subscribed": [{"interface_element": "Topic::field",
 * "Required_ASIL(QM,A,B,C,D)": "B"}], "published": [… "Actual_ASIL(QM,A,B,C,D)" …]}`).
 */
object SourceInterfaceInventoryCommand {
    private val mapper = jacksonObjectMapper()

    fun extract(request: SourceInterfaceInventoryRequest): SourceInterfaceInventory {
        val diagnostics = mutableListOf<SourceInterfaceDiagnostic>()
        val topicsRoot = runCatching { mapper.readTree(request.topicsFile.toFile()) }.getOrElse {
            diagnostics += SourceInterfaceDiagnostic("Topics file ${request.topicsFile} is not JSON: ${it.message}", ProblemSeverity.CRITICAL)
            null
        }
        val header = request.file.path.toFile().takeIf(File::isFile)?.readText()
        if (header == null) diagnostics += SourceInterfaceDiagnostic("Implementation header ${request.file.path} does not exist.", ProblemSeverity.CRITICAL)
        val asils = request.interfacePointsAnnotationFile?.let { annotationAsils(mapper.readTree(it.toFile())) }.orEmpty()
        val topics = topicsRoot?.path("topics")?.mapIndexed { index, node ->
            val name = node.path("name").asText().trim()
            val type = node.path("type").asText().trim().ifEmpty { name }
            val direction = runCatching { SourceInterfaceDirection.valueOf(node.path("direction").asText().trim().uppercase()) }
                .getOrElse { SourceInterfaceDirection.SUBSCRIBED.also { _ ->
                    diagnostics += SourceInterfaceDiagnostic("Topic '$name' has no direction SUBSCRIBED or PUBLISHED.", ProblemSeverity.HIGH)
                } }
            val fields = header?.let { declaredFields(it, type.substringAfterLast("::")) }
            if (header != null && fields == null) {
                diagnostics += SourceInterfaceDiagnostic("Topic type $type is not declared in ${request.file.relativePath}.", ProblemSeverity.HIGH)
            }
            SourceInterfaceTopic(
                id = node.path("id").asText().trim().ifEmpty { "T${index + 1}" },
                name = name,
                type = type,
                direction = direction,
                fields = fields.orEmpty().map { (fieldType, fieldName) -> SourceInterfaceField(fieldName, fieldType, asils["$name::$fieldName"]) },
            )
        }.orEmpty()
        if (topicsRoot != null && topics.isEmpty()) diagnostics += SourceInterfaceDiagnostic("Topics file ${request.topicsFile} names no topics.", ProblemSeverity.HIGH)
        if (header != null && topics.isNotEmpty()) diagnostics += validateSchema(request, topics)
        return SourceInterfaceInventory(
            activityName = request.activityName,
            cycleMethod = topicsRoot?.path("cycleMethod")?.asText()?.trim()?.ifEmpty { null },
            implementationHeaderRepoName = request.file.repoName,
            implementationHeaderRelativePath = request.file.relativePath,
            analysisDepth = request.analysisDepth,
            topics = topics,
            diagnostics = diagnostics,
        )
    }

    fun write(path: Path, inventory: SourceInterfaceInventory) {
        Files.createDirectories(path.toAbsolutePath().parent)
        mapper.writerWithDefaultPrettyPrinter().writeValue(path.toFile(), inventory)
    }

    fun read(path: Path): SourceInterfaceInventory = mapper.readValue(path.toFile())

    fun renderHarness(request: SourceAnalysisHarnessRequest): SourceAnalysisHarnessArtifacts {
        val inventory = request.sourceInterfaceInventory
        val diagnostics = mutableListOf<SourceInterfaceDiagnostic>()
        val namespace = request.implementationNamespace.trim().removeSuffix("::")
        val activityClass = if (namespace.isEmpty()) request.implementationClassName else "$namespace::${request.implementationClassName}"
        val function = "run_" + request.activityName.replace(Regex("[^A-Za-z0-9_]"), "_")
        val groups = request.analysisDepth != AnalysisDepth.LEAF
        val leaves = request.analysisDepth != AnalysisDepth.GROUP
        val cycle = inventory.cycleMethod ?: "step".also {
            diagnostics += SourceInterfaceDiagnostic("The inventory names no cycle method; the harness calls step().", ProblemSeverity.HIGH)
        }
        val tags = inventory.topics.flatMap { it.fields.map(SourceInterfaceField::name) }.distinct().sorted()
        val interfaceHeader = buildString {
            appendLine("// Generated by STIG: the interface markers of the source-analysis harness. Regenerate; do not edit.")
            appendLine("#pragma once")
            appendLine()
            appendLine("namespace harness {")
            appendLine("namespace detail {")
            appendLine("template <typename T> T& slot() { static T value{}; return value; }")
            appendLine("}  // namespace detail")
            appendLine("template <typename T, typename Topic> struct SourceGroup { [[gnu::noinline]] static T read() { return detail::slot<T>(); } };")
            appendLine("template <typename T, typename Topic, typename Field> struct SourceLeaf { [[gnu::noinline]] static T read() { return detail::slot<T>(); } };")
            appendLine("template <typename T, typename Topic> struct SinkGroup { [[gnu::noinline]] static void write(const T& value) { detail::slot<T>() = value; } };")
            appendLine("template <typename T, typename Topic, typename Field> struct SinkLeaf { [[gnu::noinline]] static void write(const T& value) { detail::slot<T>() = value; } };")
            appendLine("namespace tags {")
            tags.forEach { appendLine("struct $it;") }
            appendLine("}  // namespace tags")
            appendLine("}  // namespace harness")
        }
        val source = buildString {
            appendLine("// Generated by STIG: the source-analysis harness of activity ${request.activityName}. Regenerate; do not edit.")
            appendLine("#include \"${request.implementationHeader.relativePath}\"")
            appendLine("#include \"harness_interface_points.h\"")
            appendLine()
            appendLine("namespace harness {")
            appendLine()
            appendLine("// One lifecycle of the activity: its initialization, then one cycle with every topic read from and written to its markers.")
            appendLine("__attribute__((used)) void $function() {")
            appendLine("  $activityClass activity;")
            if (request.lifecycleProfile == SourceCodeAnalysisLifecycleProfile.EXECUTE_INIT_THEN_EXPLICIT_CYCLE) {
                appendLine("  activity.${request.preCycleInitializationMethod?.trim()?.ifEmpty { null } ?: "init"}();")
            }
            inventory.topics.forEachIndexed { index, topic ->
                val variable = "t${index + 1}"
                if (topic.direction == SourceInterfaceDirection.SUBSCRIBED) {
                    appendLine(if (groups) "  ${topic.type} $variable = SourceGroup<${topic.type}, ${topic.type}>::read();" else "  ${topic.type} $variable{};")
                    if (leaves) topic.fields.forEach { field ->
                        appendLine("  $variable.${field.name} = SourceLeaf<decltype($variable.${field.name}), ${topic.type}, tags::${field.name}>::read();")
                    }
                } else {
                    appendLine("  ${topic.type} $variable{};")
                }
            }
            appendLine("  activity.$cycle(${inventory.topics.indices.joinToString(", ") { "t${it + 1}" }});")
            inventory.topics.forEachIndexed { index, topic ->
                val variable = "t${index + 1}"
                if (topic.direction == SourceInterfaceDirection.PUBLISHED) {
                    if (groups) appendLine("  SinkGroup<${topic.type}, ${topic.type}>::write($variable);")
                    if (leaves) topic.fields.forEach { field ->
                        appendLine("  SinkLeaf<decltype($variable.${field.name}), ${topic.type}, tags::${field.name}>::write($variable.${field.name});")
                    }
                }
            }
            appendLine("}")
            appendLine()
            appendLine("}  // namespace harness")
        }
        if (inventory.topics.none { it.direction == SourceInterfaceDirection.SUBSCRIBED }) {
            diagnostics += SourceInterfaceDiagnostic("The activity subscribes to no topic; the harness has no source.", ProblemSeverity.HIGH)
        }
        if (inventory.topics.none { it.direction == SourceInterfaceDirection.PUBLISHED }) {
            diagnostics += SourceInterfaceDiagnostic("The activity publishes no topic; the harness has no sink.", ProblemSeverity.HIGH)
        }
        return SourceAnalysisHarnessArtifacts(
            source = source,
            interfaceHeader = interfaceHeader,
            contract = SourceCodeAnalysisHarnessContract(
                activityName = request.activityName,
                generatedLifecycleEntryPoint = "harness::$function()",
                configuredAnalyzerEntryPoints = request.configuredAnalyzerEntryPoints,
            ),
            diagnostics = diagnostics,
        )
    }

    /** The `(type, name)` of each data member the `struct` or `class` [name] declares in [header]; null if it declares none such. */
    private fun declaredFields(header: String, name: String): List<Pair<String, String>>? {
        val start = Regex("""\b(?:struct|class)\s+${Regex.escape(name)}\b[^;{]*\{""").find(header) ?: return null
        var depth = 0
        val body = StringBuilder()
        for (c in header.substring(start.range.last)) {
            when {
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) break else if (depth == 1) body.append(';')
                depth == 1 -> body.append(c)
            }
        }
        return body.toString().replace(Regex("//[^\n]*"), "").replace(Regex("""\b(public|private|protected)\s*:"""), "")
            .split(';').map(String::trim).filter(String::isNotEmpty)
            .filterNot { statement -> '(' in statement || statement.split(Regex("\\s+")).first() in NOT_FIELDS }
            .mapNotNull { FIELD.matchEntire(it)?.let { m -> m.groupValues[1].trim() to m.groupValues[2] } }
    }

    private fun annotationAsils(root: JsonNode): Map<String, String> =
        listOf("subscribed" to "Required_ASIL(QM,A,B,C,D)", "published" to "Actual_ASIL(QM,A,B,C,D)").flatMap { (section, key) ->
            root.path(section).mapNotNull { item ->
                val element = item.path("interface_element").asText().trim()
                val asil = parseAsil(item.path(key).asText().trim())?.name
                if ("::" in element && asil != null) element to asil else null
            }
        }.toMap()

    /** Compiles a unit that names every topic and field through the implementation source's compile command. */
    private fun validateSchema(request: SourceInterfaceInventoryRequest, topics: List<SourceInterfaceTopic>): List<SourceInterfaceDiagnostic> {
        val validation = request.harnessSchemaValidation
        val source = validation.implementationSourceFile.toFile().canonicalFile
        val entries: List<CompileCommandEntry> = mapper.readValue(validation.compileCommandsFile.toFile())
        val entry = entries.firstOrNull { e ->
            e.file?.let { f -> (if (File(f).isAbsolute) File(f) else File(e.directory.orEmpty(), f)).canonicalFile == source } == true
        } ?: return listOf(SourceInterfaceDiagnostic("No compile command compiles ${validation.implementationSourceFile}.", ProblemSeverity.HIGH))
        val schema = Files.createTempFile("stig-interface-schema", ".cpp").toFile()
        try {
            schema.writeText(buildString {
                appendLine("#include \"${request.file.path.toAbsolutePath()}\"")
                topics.forEach { topic ->
                    appendLine("static_assert(sizeof(${topic.type}) > 0, \"topic ${topic.name}\");")
                    topic.fields.forEach { appendLine("static_assert(sizeof(decltype(${topic.type}::${it.name})) > 0, \"field ${topic.name}::${it.name}\");") }
                }
            })
            val arguments = entry.arguments.orEmpty()
            val kept = mutableListOf<String>()
            var skip = false
            for (argument in arguments.drop(1)) {
                when {
                    skip -> skip = false
                    argument == "-o" || argument == "-MF" || argument == "-MT" || argument == "-MQ" -> skip = true
                    argument == "-c" || argument == "-emit-llvm" || argument.startsWith("-M") -> Unit
                    entry.file != null && (argument == entry.file || File(argument).name == File(entry.file!!).name && !argument.startsWith("-")) -> Unit
                    else -> kept += argument
                }
            }
            val command = listOf(validation.clangBinary) + kept +
                validation.generatedSchemaIncludeDirectories.flatMap { listOf("-iquote", it.toString()) } +
                listOf("-fsyntax-only", "-x", "c++", schema.absolutePath)
            val process = ProcessBuilder(command).directory(entry.directory?.let(::File)).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.MINUTES)
            return if (process.exitValue() == 0) emptyList() else listOf(
                SourceInterfaceDiagnostic("The topics and fields do not compile against ${request.file.relativePath}: ${output.trim().take(2000)}", ProblemSeverity.HIGH),
            )
        } finally {
            schema.delete()
        }
    }

    private val FIELD = Regex("""^(.+?[\w>*&\]])\s+(\w+)\s*(?:\[[^\]]*\])?\s*(?:=.*|\{.*\})?$""")
    private val NOT_FIELDS = setOf("static", "using", "typedef", "friend", "enum", "struct", "class", "template", "static_assert")
}
