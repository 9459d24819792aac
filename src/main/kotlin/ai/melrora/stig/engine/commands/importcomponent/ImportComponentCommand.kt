/*
 * Imports one component in one of two ways. When an analysis interface inventory file is given, it
 * writes the component's Context specification as Kotlin and as a Markdown table. Otherwise it
 * resolves and checks the element directory, optionally creates it through InitElementCommand,
 * then derives the component name, base package and output directory and generates files through
 * ComponentImporter. Both ways sort the write outcomes into generated and skipped paths for
 * ImportComponentResult.
 */
package ai.melrora.stig.engine.commands.importcomponent

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.ComponentsManifestReader
import ai.melrora.stig.engine.commands.initsourceanalysis.SourceInterfaceInventoryCommand
import ai.melrora.stig.engine.commands.common.ViewpointsPlacement
import ai.melrora.stig.engine.commands.common.WriteAction
import ai.melrora.stig.engine.commands.common.WriteMode
import ai.melrora.stig.engine.commands.common.writeFileWithMode
import ai.melrora.stig.engine.commands.initelement.InitElementCommand
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.engine.model.HighwayElement
import ai.melrora.stig.engine.model.KotlinSpecificationWriter
import ai.melrora.stig.engine.model.interfaceMembers
import ai.melrora.stig.engine.model.modelInstanceName
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.metamodels.highway.parseAsil
import ai.melrora.stig.engine.naming.KotlinNames
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Path
import kotlin.io.path.absolute
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

/**
 * Stateless singleton: the logger is its only field, so calls share no state.
 */
object ImportComponentCommand {

    private val log = KotlinLogging.logger {}

    fun importComponent(request: ImportComponentRequest): ImportComponentResult {
        // The inventory form wins outright: none of the directory checks, initMissing, placement
        // or targetViewpoint are consulted on that path.
        request.analysisInterfaceInventoryFile?.let { return importSpecification(request, it) }
        val rootDir = request.repositoryRoot.absolute().normalize()
        val elementDir = resolveElementDir(rootDir, request.elementDir)

        // Checked before initialisation so that a regular file at that path fails here instead of
        // being handed to InitElementCommand.
        if (elementDir.exists() && !elementDir.isDirectory()) {
            throw StigInputException("Element directory must be a directory: ${elementDir.absolute().normalize()}")
        }

        if (!elementDir.exists() && !request.initMissing) {
            throw StigInputException("Element directory does not exist: ${elementDir.absolute().normalize()}")
        }

        val componentName = resolveComponentName(request, elementDir)

        // The package is inferred before initialisation because InitElementRequest needs it.
        val basePackage = inferBasePackage(rootDir.toFile(), request.basePackage, elementDir.toFile())

        // CREATE_MISSING keeps any files already present; the request's own mode applies only to
        // the import outputs below.
        if (request.initMissing) {
            InitElementCommand.initElement(
                InitElementRequest(
                    repositoryRoot = rootDir,
                    elementDir = elementDir,
                    placement = request.placement,
                    basePackage = basePackage,
                    mode = WriteMode.CREATE_MISSING,
                    templateMode = request.templateMode,
                    elementType = request.elementType,
                )
            )
        }

        // Rechecked after the optional init, because initialisation does not by itself prove the
        // directory now exists as a directory.
        if (!elementDir.exists()) {
            throw StigInputException("Element directory does not exist: ${elementDir.absolute().normalize()}")
        }
        if (!elementDir.isDirectory()) {
            throw StigInputException("Element directory must be a directory: ${elementDir.absolute().normalize()}")
        }

        val outputDir = resolveOutputDir(elementDir, request.placement, basePackage, request.targetViewpoint)

        val outcomes = ComponentImporter.importComponent(
            componentNameRaw = componentName,
            basePackage = basePackage,
            targetViewpoint = request.targetViewpoint,
            outputDir = outputDir,
            templateMode = request.templateMode,
            mode = request.mode,
        )

        // Only CREATED and OVERWRITTEN count as generated and only SKIPPED as skipped; an outcome
        // with any other action appears in neither list.
        val generated = outcomes.filter { it.action == WriteAction.CREATED || it.action == WriteAction.OVERWRITTEN }.map { it.path }
        val skipped = outcomes.filter { it.action == WriteAction.SKIPPED }.map { it.path }

        log.info { "ImportComponent finished for $componentName" }
        return ImportComponentResult(
            componentName = componentName,
            generatedFiles = generated,
            skippedFiles = skipped,
        )
    }

    /**
     * An absolute path is kept but normalised; a relative one is resolved against the root, e.g.
     * "elements/../brake" becomes root/brake.
     */
    private fun resolveElementDir(rootDir: Path, elementDir: Path): Path =
        if (elementDir.isAbsolute) elementDir.normalize() else rootDir.resolve(elementDir).normalize()

    /**
     * Precedence is a non-blank trimmed request name, then the single name from the components
     * file, then a type name built from the directory's leaf.
     */
    private fun resolveComponentName(request: ImportComponentRequest, elementDir: Path): String {
        val fromRequest = request.componentName?.trim()
        if (!fromRequest.isNullOrBlank()) return fromRequest

        val fromFile = request.componentsFile?.let { file ->
            val names = ComponentsManifestReader.readComponentNames(file)
            // An empty manifest falls through to inference, while two or more names are rejected
            // because this command handles exactly one component.
            if (names.isEmpty()) return@let null
            if (names.size != 1) {
                throw StigInputException("components file contains multiple components; use stigImportComponents instead: $file")
            }
            names.first()
        }
        if (!fromFile.isNullOrBlank()) return fromFile

        // fileName is null for a root path, in which case "Component" is used as the leaf.
        val leaf = elementDir.fileName?.toString() ?: "Component"
        val inferred = KotlinNames.toTypeName(leaf, fallback = "Component")
        log.info { "componentName not provided; inferred '$inferred' from $elementDir" }
        return inferred
    }


    private fun resolveOutputDir(
        elementDir: Path,
        placement: ViewpointsPlacement,
        basePackage: String,
        targetViewpoint: String,
    ): Path {
        val sourceRoot = placement.resolveSourceRoot(elementDir)
        // Blank segments are dropped, so "com.acme..car" gives "com/acme/car", and a
        // targetViewpoint of " Context " then yields sourceRoot/com/acme/car/context.
        val pkgPath = basePackage.split(".").filter { it.isNotBlank() }.joinToString("/")
        return sourceRoot.resolve(pkgPath).resolve(targetViewpoint.trim().lowercase())
    }

    /**
     * The inventory form: the Context specification of the component from the source interface inventory that
     * `writeSourceInterfaceInventory` wrote (an event for each field of each topic, with its ASIL), as Kotlin under
     * [ImportComponentRequest.kotlinOutputRoot] and as a Markdown table under [ImportComponentRequest.markdownOutputRoot].
     */
    private fun importSpecification(request: ImportComponentRequest, inventoryFile: Path): ImportComponentResult {
        val inventory = SourceInterfaceInventoryCommand.read(inventoryFile)
        // A missing or blank name falls back to the inventory's activity name.
        val componentName = request.componentName?.trim()?.ifEmpty { null } ?: inventory.activityName
        val typeName = KotlinNames.toTypeName(componentName, fallback = "Component")
        // With no base package the package path is empty, and resolving "" leaves the root
        // unchanged, so the Kotlin file lands at kotlinOutputRoot/context/Type.kt.
        val packageName = request.basePackage?.trim().orEmpty()
        val members = interfaceMembers(inventory)
        // The element type is matched case-insensitively against enum names, and unknown text
        // becomes COMPONENT; ASIL is parsed only when one was requested.
        val element = HighwayElement(
            id = modelInstanceName(typeName),
            type = ElementType.entries.firstOrNull { it.name.equals(request.elementType.trim(), ignoreCase = true) } ?: ElementType.COMPONENT,
            name = componentName,
            description = "Interface of activity ${inventory.activityName} (${inventory.implementationHeaderRepoName}:${inventory.implementationHeaderRelativePath}).",
            asil = request.elementAsil?.let(::parseAsil),
            context = members,
        )
        // requireNotNull throws IllegalArgumentException here, not StigInputException like the
        // directory form.
        val kotlinFile = requireNotNull(request.kotlinOutputRoot) { "The inventory form needs the Kotlin output root." }
            .resolve(packageName.split('.').filter(String::isNotBlank).joinToString("/")).resolve("context/$typeName.kt")
        val markdownFile = requireNotNull(request.markdownOutputRoot) { "The inventory form needs the Markdown output root." }
            .resolve("$typeName.md")
        // One table row per interface member; the Direction column is filled from the member's
        // description, and a missing ASIL is shown as "-".
        val markdown = buildString {
            appendLine("# $componentName")
            appendLine()
            appendLine(element.description)
            appendLine()
            appendLine("| Member | Type | Direction | ASIL |")
            appendLine("|---|---|---|---|")
            members.forEach { appendLine("| ${it.name} | `${it.dataType}` | ${it.description} | ${it.asil?.name ?: "-"} |") }
        }
        // The Kotlin file is written first, then the Markdown file, both with the request's mode;
        // partition puts every non-SKIPPED outcome into written.
        val (skipped, written) = listOf(kotlinFile to KotlinSpecificationWriter.context(packageName, typeName, modelInstanceName(typeName), element), markdownFile to markdown)
            .map { (file, text) -> writeFileWithMode(file, text, request.mode) }
            .partition { it.action == WriteAction.SKIPPED }
        log.info { "ImportComponent wrote the specification of $componentName from $inventoryFile" }
        // Positional arguments follow the order name, generated files, skipped files.
        return ImportComponentResult(componentName, written.map { it.path }, skipped.map { it.path })
    }
}
