/*
 * Imports each component listed in a manifest file into a repository, one entry at a time. For
 * each manifest entry, importComponents works out an element directory and a component name using
 * the two private helpers, infers a base package, and picks an element type. It then optionally
 * initializes the element before importing the component into the "context" viewpoint. Files
 * created or skipped by both steps, and the imported names, are gathered across all entries and
 * returned without duplicates. Missing or empty manifests and entries with neither elementDir nor
 * name throw StigInputException.
 */
package ai.melrora.stig.engine.commands.importcomponents

import ai.melrora.stig.engine.StigInputException
import ai.melrora.stig.engine.commands.common.ComponentSpec
import ai.melrora.stig.engine.commands.common.ComponentsManifestReader
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentCommand
import ai.melrora.stig.engine.commands.importcomponent.ImportComponentRequest
import ai.melrora.stig.engine.commands.initelement.InitElementCommand
import ai.melrora.stig.engine.commands.initelement.InitElementRequest
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.engine.naming.KotlinNames
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path

object ImportComponentsCommand {
    private val log = KotlinLogging.logger {}

    fun importComponents(request: ImportComponentsRequest): ImportComponentsResult {
        // The root is made absolute and normalized so that relative element directories resolve to
        // comparable absolute paths, which lets the final distinct() collapse repeats.
        val rootDir = request.repositoryRoot.toAbsolutePath().normalize()
        // The manifest's existence is checked up front so a wrong path gives a clear input error
        // rather than whatever the reader would do.
        if (!Files.exists(request.componentsFile)) {
            throw StigInputException("Components manifest file does not exist: ${request.componentsFile.toAbsolutePath().normalize()}")
        }

        val specs = ComponentsManifestReader.readComponentSpecs(request.componentsFile)
        // An empty manifest is treated as an input error, not as a successful import of zero
        // components.
        if (specs.isEmpty()) {
            throw StigInputException("No components found in: ${request.componentsFile.toAbsolutePath().normalize()}")
        }

        val generated = mutableListOf<java.nio.file.Path>()
        val skipped = mutableListOf<java.nio.file.Path>()
        val importedNames = mutableListOf<String>()

        for (spec in specs) {
            val elementDir = resolveElementDir(rootDir, spec)
            val componentName = resolveComponentName(spec, elementDir)
            val basePackage = inferBasePackage(rootDir.toFile(), spec.basePackage, elementDir.toFile())
            // A blank or whitespace-only elementType counts as absent, so an entry with "  " falls
            // back to the request's defaultElementType.
            val elementType = spec.elementType?.trim()?.takeIf { it.isNotBlank() } ?: request.defaultElementType

            // Initialization runs before the import so the element exists first; the import
            // request below therefore passes initMissing = false.
            if (request.initMissing) {
                val initResult = InitElementCommand.initElement(
                    InitElementRequest(
                        repositoryRoot = rootDir,
                        elementDir = elementDir,
                        gradlePath = spec.gradlePath,
                        registerInSettings = request.registerInSettings,
                        createBuildFile = request.createBuildFile,
                        placement = request.placement,
                        basePackage = basePackage,
                        mode = request.mode,
                        templateMode = request.templateMode,
                        elementType = elementType
                    )
                )
                generated.addAll(initResult.createdFiles)
                skipped.addAll(initResult.skippedFiles)
            }

            val result = ImportComponentCommand.importComponent(
                ImportComponentRequest(
                    repositoryRoot = rootDir,
                    elementDir = elementDir,
                    componentName = componentName,
                    basePackage = basePackage,
                    placement = request.placement,
                    targetViewpoint = "context",
                    initMissing = false,
                    mode = request.mode,
                    templateMode = request.templateMode,
                    buildType = request.buildType,
                    interfaceFormat = request.interfaceFormat,
                    interfaceLocation = request.interfaceLocation,
                    annotationFiles = request.annotationFiles,
                    elementType = elementType
                )
            )
            // The name recorded is the one the import reports back, which may differ from the
            // resolved componentName.
            importedNames.add(result.componentName)
            generated.addAll(result.generatedFiles)
            skipped.addAll(result.skippedFiles)
        }

        log.info { "ImportComponents finished for ${importedNames.size} component(s)" }
        // distinct() keeps the first occurrence in order, so a file reported by both init and
        // import, or by two entries sharing an element, is listed once.
        return ImportComponentsResult(
            importedComponents = importedNames.distinct(),
            generatedFiles = generated.distinct(),
            skippedFiles = skipped.distinct()
        )
    }

    private fun resolveElementDir(rootDir: java.nio.file.Path, spec: ComponentSpec): java.nio.file.Path {
        // elementDir wins over name. For example, name " Billing " with no elementDir and root
        // /repo resolves to /repo/Billing.
        val raw = spec.elementDir?.trim()?.takeIf { it.isNotBlank() }
            ?: spec.name?.trim()?.takeIf { it.isNotBlank() }
            ?: throw StigInputException("Component entry must define elementDir or name")
        val rel = Path.of(raw)
        // An absolute entry is used as given after normalization, and the repository root is not
        // applied to it.
        return if (rel.isAbsolute) rel.normalize() else rootDir.resolve(rel).normalize()
    }

    private fun resolveComponentName(spec: ComponentSpec, elementDir: java.nio.file.Path): String {
        // Without a name, the type name is derived from the directory's last segment; a path with
        // no file name, such as a filesystem root, yields "Component".
        return spec.name?.trim()?.takeIf { it.isNotBlank() }
            ?: KotlinNames.toTypeName(elementDir.fileName?.toString() ?: "Component", fallback = "Component")
    }
}
