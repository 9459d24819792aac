/*
 * Scaffolds an element module inside a repository: it resolves the element directory against the
 * repository root, optionally registers the module in the root settings.gradle.kts, then writes a
 * build file, a module doc and per-viewpoint sources and package docs under the placement's roots.
 * Generated files go through writeFileWithMode with the request's mode and dry-run flag, and each
 * outcome is sorted into a created or skipped list that becomes the InitElementResult. With dry
 * run no directories are created and settings are not written, but the directories that would be
 * made are still listed. The request's placement decides the module root and the source root, and
 * a build file already sitting at the other placement's location stops the run. Template text
 * comes from classpath resources whose {{...}} placeholders are replaced by plain string
 * substitution.
 */
package ai.melrora.stig.engine.commands.initelement

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteAction
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.engine.naming.KotlinNames
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.Viewpoint
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

object InitElementCommand {

    private val log = KotlinLogging.logger {}

    /**
     * New include and projectDir lines go right below this line of settings.gradle.kts; when it is
     * missing it is appended along with them.
     */
    private const val settingsMarker: String = "// STIG: modules"
    /**
     * Classpath paths read by loadTemplate; the build template fills {{MODULE_NAME}}, {{IMPORTS}}
     * and {{ELEMENT}}, the doc template only {{MODULE_NAME}}.
     */
    private const val moduleBuildTemplate: String = "ai/melrora/stig/engine/templates/module-build.gradle.kts"
    private const val moduleDocTemplate: String = "ai/melrora/stig/engine/templates/module.md"

    /**
     * Settings registration runs before any module file is written, so a missing
     * settings.gradle.kts or root build.gradle.kts throws after at most the element directory has
     * been created.
     */
    fun initElement(request: InitElementRequest): InitElementResult {
        // A normalized absolute root keeps the relativize call in updateSettings free of "." and
        // ".." segments.
        val rootDir: Path = request.repositoryRoot.toAbsolutePath().normalize()
        val elementDir: Path = resolveElementDir(rootDir, request.elementDir)

        // An existing regular file at the path is rejected; a missing directory is fine and is
        // created next unless this is a dry run.
        if (Files.exists(elementDir)) {
            if (!Files.isDirectory(elementDir)) {
                throw StigInputException("elementDir must be a directory: ${elementDir.toAbsolutePath().normalize()}")
            }
        }
        val dryRun = request.dryRun
        if (!dryRun) Files.createDirectories(elementDir)

        // A null, empty or whitespace-only name falls back to one inferred from the element
        // directory.
        val elementName: String = request.elementName?.trim()?.takeIf { it.isNotEmpty() }
            ?: ElementViewpointsInitializer.inferTypeName(elementDir)
        val basePackage: String = inferBasePackage(rootDir.toFile(), request.basePackage, elementDir.toFile())
        val instanceName: String = ElementViewpointsInitializer.inferInstanceName(elementName)
        // The module name only fills template placeholders; the Gradle path written to settings is
        // derived separately by inferGradlePath.
        val moduleName: String = inferModuleName(request.gradlePath, elementDir)
        val elementTypeFqcn: String = resolveElementTypeFqcn(request.elementType)

        var settingsUpdated = false
        if (request.registerInSettings) {
            settingsUpdated = updateSettings(rootDir, elementDir, request.gradlePath, request.placement, dryRun)
            // Its result is not used; the call only throws when the root build.gradle.kts is
            // missing.
            updateRootBuild(rootDir, elementDir, request.gradlePath)
        }

        val createdFiles: MutableList<Path> = mutableListOf()
        val skippedFiles: MutableList<Path> = mutableListOf()
        val createdDirs: MutableList<Path> = mutableListOf()

        val moduleRoot: Path = request.placement.resolveModuleRoot(elementDir)
        if (!dryRun) Files.createDirectories(moduleRoot)

        val directBuildFile: Path = elementDir.resolve("build.gradle.kts")
        val stigBuildFile: Path = elementDir.resolve("stig").resolve("build.gradle.kts")
        // Each placement refuses to run when the other placement's build file exists: STIG_SUBDIR
        // rejects elementDir/build.gradle.kts and DIRECT rejects elementDir/stig/build.gradle.kts.
        if (request.placement === ViewpointsPlacement.STIG_SUBDIR && Files.exists(directBuildFile)) {
            throw StigInputException(
                "Conflicting build file for placement=STIG_SUBDIR: $directBuildFile. Remove it or switch placement to DIRECT.",
            )
        }
        if (request.placement === ViewpointsPlacement.DIRECT && Files.exists(stigBuildFile)) {
            throw StigInputException(
                "Conflicting build file for placement=DIRECT: $stigBuildFile. Remove it or switch placement to STIG_SUBDIR.",
            )
        }

        var buildFileCreated = false
        if (request.createBuildFile) {
            val buildFile: Path = moduleRoot.resolve("build.gradle.kts")
            // Matched after trimming and upper-casing, so "component" selects COMPONENT; an
            // unknown value gives null, which drops both the ElementType import and the
            // elementType line.
            val elementType = ElementType.entries.firstOrNull { it.name == request.elementType.trim().uppercase() }
            val buildContent: String = loadTemplate(moduleBuildTemplate)
                .replace("{{MODULE_NAME}}", moduleName)
                .replace("{{IMPORTS}}", elementBlockImports(request, elementType))
                .replace("{{ELEMENT}}", elementBlock(request, elementType))
            val buildOutcome = writeFileWithMode(buildFile, buildContent, request.mode, dryRun)
            // An overwritten build file also counts as created, so createdBuildFile is true
            // whenever the file was written.
            when (buildOutcome.action) {
                WriteAction.CREATED, WriteAction.OVERWRITTEN -> {
                    createdFiles.add(buildOutcome.path)
                    buildFileCreated = true
                }

                WriteAction.SKIPPED -> skippedFiles.add(buildOutcome.path)
            }
        }

        // The source root is listed among created directories even when it already existed or
        // nothing is written.
        val sourceRoot: Path = request.placement.resolveSourceRoot(elementDir)
        if (!dryRun) Files.createDirectories(sourceRoot)
        createdDirs.add(sourceRoot)

        if (request.createTemplates) {
            val moduleDoc: Path = sourceRoot.resolve("module.md")
            val moduleDocContent: String = loadTemplate(moduleDocTemplate)
                .replace("{{MODULE_NAME}}", moduleName)
            val docOutcome = writeFileWithMode(moduleDoc, moduleDocContent, request.mode, dryRun)
            when (docOutcome.action) {
                WriteAction.CREATED, WriteAction.OVERWRITTEN -> createdFiles.add(docOutcome.path)
                WriteAction.SKIPPED -> skippedFiles.add(docOutcome.path)
            }
        }

        // Blank segments are dropped, so "com.example..app" becomes "com/example/app" and an empty
        // package gives "".
        val packagePath: String = basePackage
            .split('.')
            .filter { it.isNotBlank() }
            .joinToString("/")

        // Every requested viewpoint gets its package directory, even when createTemplates is off.
        request.viewpoints.forEach { vp: Viewpoint ->
            val vpDir: Path = sourceRoot
                .resolve(packagePath)
                .resolve(vp.folderName)
            if (!dryRun) Files.createDirectories(vpDir)
            createdDirs.add(vpDir)

            if (request.createTemplates) {
                val outcome = ElementViewpointsInitializer.init(
                    elementTypeName = elementName,
                    instanceName = instanceName,
                    basePackage = basePackage,
                    elementTypeFqcn = elementTypeFqcn,
                    viewpoint = vp,
                    outputDir = vpDir,
                    templateMode = request.templateMode,
                    mode = request.mode,
                    dryRun = dryRun,
                )
                when (outcome.action) {
                    WriteAction.CREATED, WriteAction.OVERWRITTEN -> createdFiles.add(outcome.path)
                    WriteAction.SKIPPED -> skippedFiles.add(outcome.path)
                }

                // One markdown file per viewpoint, named from the element name plus the
                // viewpoint's suffix, for example "Brake" and a suffix "View" give "BrakeView.md".
                val mdFile: Path = vpDir.resolve("$elementName${vp.fileSuffix}.md")
                val mdContent: String = buildString {
                    // Leading and trailing dots of the base package are trimmed only for this
                    // heading.
                    appendLine("# Package ${basePackage.trim('.')}.${vp.folderName}")
                    appendLine()
                    appendLine("This package contains the ${vp.folderName} viewpoint for $elementName.")
                }
                val mdOutcome = writeFileWithMode(mdFile, mdContent, request.mode, dryRun)
                when (mdOutcome.action) {
                    WriteAction.CREATED, WriteAction.OVERWRITTEN -> createdFiles.add(mdOutcome.path)
                    WriteAction.SKIPPED -> skippedFiles.add(mdOutcome.path)
                }
            }
        }

        log.info { "InitElement finished for ${elementDir.toAbsolutePath().normalize()}" }
        // distinct removes repeats, such as the same directory listed for two viewpoints that
        // share a folder.
        return InitElementResult(
            createdDirectories = createdDirs.distinct(),
            createdFiles = createdFiles.distinct(),
            skippedFiles = skippedFiles.distinct(),
            updatedSettings = settingsUpdated,
            createdBuildFile = buildFileCreated,
        )
    }

    /**
     * With an ASIL and a matched type this yields two import lines plus one blank line; with
     * neither it is "", so the {{IMPORTS}} placeholder disappears without leaving an empty line.
     */
    private fun elementBlockImports(request: InitElementRequest, elementType: ElementType?): String =
        listOfNotNull(
            request.asil?.let { "ai.melrora.stig.metamodels.highway.ASIL" },
            elementType?.let { "ai.melrora.stig.metamodels.highway.ElementType" },
        ).joinToString("") { "import $it\n" }.let { if (it.isEmpty()) it else "$it\n" }

    /**
     * The element configuration the request carries, as the module's `stig { element { } }` block: its group (else
     * a commented hint, and the project defaults apply), type, import policy and ASIL; with source code analysis
     * DISABLED the analysis stages start switched off, to be enabled one by one.
     */
    private fun elementBlock(request: InitElementRequest, elementType: ElementType?): String = buildString {
        // The leading blank line separates the block from the template text before {{ELEMENT}}.
        appendLine()
        appendLine("stig {")
        appendLine("    element {")
        appendLine(request.elementGroup?.let { "        groupName = \"$it\"" } ?: "        // groupName = \"<group>\"")
        elementType?.let { appendLine("        elementType = ElementType.${it.name}") }
        appendLine("        importEnabled = ${request.importEnabled}")
        request.asil?.let { appendLine("        asil = ASIL.${it.name}") }
        if (request.sourceCodeAnalysisConfiguration == InitSourceCodeAnalysisConfiguration.DISABLED) {
            appendLine("        // Source code analysis is off; enable its stages one by one.")
            appendLine("        complexityMetrics { enabled = false }")
            appendLine("        functionDescriptions { enabled = false }")
        }
        appendLine("    }")
        // No newline after the closing brace; whatever follows comes from the template.
        append("}")
    }

    /**
     * A relative directory such as "modules/brake" resolves to root/modules/brake; an absolute one
     * is only normalized.
     */
    private fun resolveElementDir(rootDir: Path, elementDir: Path): Path =
        if (elementDir.isAbsolute) elementDir.normalize() else rootDir.resolve(elementDir).normalize()


    /**
     * The last Gradle path segment names the module: ":vehicle:brake" gives "brake", and ":"
     * leaves a blank name that falls back to the directory name, or "module" for a path without a
     * file name.
     */
    private fun inferModuleName(gradlePath: String?, elementDir: Path): String {
        val raw: String = gradlePath?.trim().orEmpty()
        if (raw.isNotBlank()) {
            return raw
                .removePrefix(":")
                .substringAfterLast(':')
                .ifBlank { elementDir.fileName?.toString() ?: "module" }
        }
        return elementDir.fileName?.toString() ?: "module"
    }

    /**
     * The value is trimmed before every check, so " Sensor " and "Sensor" resolve alike.
     */
    private fun resolveElementTypeFqcn(raw: String): String {
        // An ElementType constant name in any case, such as "COMPONENT" or "component", names its metamodel class; SYSTEM is SystemElement.
        val v = raw.trim().let { if (it.uppercase() == "SYSTEM") "SystemElement" else if (ElementType.entries.any { type -> type.name == it.uppercase() }) KotlinNames.toTypeName(it.lowercase()) else it }
        val metamodelPkg = "ai.melrora.stig.metamodels.highway"
        // A blank type means Component, and a dotted name is taken as already fully qualified. Any
        // other value is placed in the highway metamodel package, for example "Sensor" becomes
        // "ai.melrora.stig.metamodels.highway.Sensor".
        return when {
            v.isBlank() -> "$metamodelPkg.Component"
            v.contains('.') -> v
            else -> "$metamodelPkg.$v"
        }
    }

    /**
     * Registers the module at [elementDir] in the root settings.gradle.kts: an include of its Gradle path and its
     * projectDir. Returns whether the settings change; with [dryRun] they are left as they are.
     */
    internal fun updateSettings(
        rootDir: Path,
        elementDir: Path,
        gradlePath: String?,
        placement: ViewpointsPlacement,
        dryRun: Boolean = false,
    ): Boolean {
        val settingsFile: Path = rootDir.resolve("settings.gradle.kts")
        if (!Files.exists(settingsFile)) {
            throw StigInputException("Could not find settings.gradle.kts at: $settingsFile")
        }

        // Always carries a leading colon, so "brake" and ":brake" produce the same include line.
        val inferredGradlePath: String = inferGradlePath(elementDir, gradlePath)
        val moduleRoot: Path = placement.resolveModuleRoot(elementDir)

        val includeLine: String = """include("$inferredGradlePath")"""
        // projectDir is relative to the root with backslashes turned into slashes; root /repo and
        // module root /repo/brake/stig give file("brake/stig").
        val projectDirLine: String =
            """project("$inferredGradlePath").projectDir = file("${rootDir.relativize(moduleRoot).toString().replace('\\', '/')}")"""

        val original: String = Files.readString(settingsFile)
        // Matches the exact include line or one with whitespace inside the parentheses, such as
        // include( ":brake" ).
        val alreadyIncluded: Boolean = original.contains(includeLine) || Regex(
            pattern = "include\\(\\s*\\\"" + Regex.escape(inferredGradlePath) + "\\\"\\s*\\)",
        ).containsMatchIn(original)
        // When the path is already included nothing is added, not even a missing projectDir line,
        // and false is returned.
        if (alreadyIncluded) return false

        val updated: String =
            if (original.contains(settingsMarker)) {
                // Lines are inserted directly below the marker, so a later module lands above
                // earlier ones.
                original.replace(settingsMarker, "$settingsMarker\n$includeLine\n$projectDirLine")
            } else {
                // Trailing whitespace is cut and a blank line placed before the new marker
                // section, which ends with a newline.
                original.trimEnd() + "\n\n$settingsMarker\n$includeLine\n$projectDirLine\n"
            }

        // TRUNCATE_EXISTING with WRITE replaces the whole file with the updated text.
        if (!dryRun) Files.writeString(settingsFile, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        return true
    }

    private fun updateRootBuild(rootDir: Path, elementDir: Path, gradlePath: String?): Boolean {
        val buildFile: Path = rootDir.resolve("build.gradle.kts")
        if (!Files.exists(buildFile)) {
            throw StigInputException("Could not find build.gradle.kts at: $buildFile")
        }
        // The root build.gradle.kts is only checked for existence and left untouched.
        return false
    }

    /**
     * "brake" becomes ":brake" and ":a:b" stays as is; with no path the directory name is used, or
     * ":module" when it is blank.
     */
    private fun inferGradlePath(elementDir: Path, gradlePath: String?): String {
        val raw: String = gradlePath?.trim().orEmpty()
        if (raw.isNotBlank()) {
            return if (raw.startsWith(":")) raw else ":$raw"
        }
        val leaf: String = elementDir.fileName?.toString()?.trim().orEmpty().ifBlank { "module" }
        return ":$leaf"
    }

    /**
     * The class loader resolves the path from the classpath root, so it carries no leading slash;
     * the reader is closed by use, and a missing resource throws StigInputException.
     */
    internal fun loadTemplate(path: String): String {
        return InitElementCommand::class.java.classLoader
            .getResourceAsStream(path)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: throw StigInputException("Missing template resource: $path")
    }

}
