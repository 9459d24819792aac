/*
 * Turns the STIG element entries handed on by each element project into validated element records
 * and then into per-project element specs. Each element project calls handOnStigElementConfig,
 * which appends a plain map to the Gradle-level `stigElementConfigs` extra property.
 * readStigElementsFromSettings later reads that list (or the root project's), parses each map
 * through parseConfiguredElement and the small value helpers, and rejects duplicate names.
 * resolveElementSpecs then binds each record to its Gradle subproject. Entries are only visible to
 * the reader once every handing-on call has already run.
 */
package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.config.BazelBuildConfig
import ai.melrora.stig.engine.config.ResolvedStigElementConfig
import ai.melrora.stig.engine.elements.StigConfiguredElement
import ai.melrora.stig.engine.elements.StigElementSpec
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.engine.elements.resolvePlacementName
import ai.melrora.stig.gradle.dsl.StigElementExtension
import ai.melrora.stig.metamodels.analysis.PathFeasibility
import ai.melrora.stig.metamodels.highway.ElementType
import ai.melrora.stig.problems.ProblemSeverity
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.provider.Property

/**
 * Looks the placement enum up reflectively by class name, so this file does not need it at compile
 * time; a missing class becomes a GradleException telling the user to apply the plugin.
 */
fun resolvePlacementEnum(placementName: String): Any {
    val enumClass = try {
        @Suppress("UNCHECKED_CAST")
        Class.forName("ai.melrora.stig.engine.commands.common.ViewpointsPlacement") as Class<out Enum<*>>
    } catch (ex: ClassNotFoundException) {
        throw GradleException(
            "ViewpointsPlacement is not available on the classpath. Ensure the ai.melrora.stig Gradle plugin is applied.",
            ex
        )
    }
    // Enum.valueOf throws IllegalArgumentException when placementName matches no constant exactly;
    // case is not normalised here.
    return java.lang.Enum.valueOf(enumClass, placementName)
}

/**
 * Lets a caller fill a property of unknown element type with the enum constant that
 * resolvePlacementEnum returns for the given name.
 */
fun setPlacementProperty(prop: Property<*>, placementName: String) {
    @Suppress("UNCHECKED_CAST")
    val mutable = prop as Property<Any>
    mutable.set(resolvePlacementEnum(placementName))
}

fun Project.readStigElementsFromSettings(): List<StigConfiguredElement> {
    // The Gradle-level list written by handOnStigElementConfig takes priority; the root project's
    // extra property is the fallback; when neither holds a list, no elements are configured.
    val rawEntries = (gradle.extensions.extraProperties.properties["stigElementConfigs"] as? List<*>)
        ?: (rootProject.extensions.extraProperties.properties["stigElementConfigs"] as? List<*>)
        ?: emptyList<Any?>()

    // The index is carried into error messages because the name field may itself be missing.
    val parsed = rawEntries.mapIndexed { index, raw ->
        val map = raw as? Map<*, *>
            ?: throw GradleException("Invalid STIG element config at index $index: expected a map, got ${raw?.javaClass?.name}.")
        parseConfiguredElement(map, index)
    }

    // Names are compared exactly after trimming. For example, names b, a, b, a report "Duplicate
    // names: a, b", sorted and listed once each.
    val duplicateNames = parsed.groupBy { it.name }.filterValues { it.size > 1 }.keys.sorted()
    if (duplicateNames.isNotEmpty()) {
        throw GradleException("STIG element identifiers must be globally unique. Duplicate names: ${duplicateNames.joinToString(", ")}")
    }
    return parsed
}

private fun parseConfiguredElement(map: Map<*, *>, index: Int): StigConfiguredElement {
    val name = stringValue(map, "name")
        ?: throw GradleException("STIG element config at index $index is missing required field 'name'.")
    val projectPathRaw = stringValue(map, "projectPath")
        ?: throw GradleException("STIG element '$name' is missing required field 'projectPath'.")
    // Accepts a path with or without the leading colon, so "app" and ":app" both become ":app".
    val projectPath = if (projectPathRaw.startsWith(":")) projectPathRaw else ":$projectPathRaw"
    val moduleDirRelative = stringValue(map, "moduleDir")
        ?.let(::normalizeRelativePath)
        ?: throw GradleException("STIG element '$name' is missing required field 'moduleDir'.")
    // Without an explicit absolute value, the relative dir is resolved against the JVM working
    // directory by canonicalFile.
    val moduleDirAbsolute = File(stringValue(map, "moduleDirAbsolute") ?: moduleDirRelative).canonicalFile
    // A missing or blank implementation root falls back to ".", the current directory.
    val implementationRootRelative = (stringValue(map, "implementationRoot")
        ?.let(::normalizeRelativePath)
        ?: "")
        .ifBlank { "." }
    val implementationRootAbsolute = File(stringValue(map, "implementationRootAbsolute") ?: implementationRootRelative).canonicalFile
    // When implementationDir is not given, it reuses the module's relative path.
    val implementationDirRelative = stringValue(map, "implementationDir")?.let(::normalizeRelativePath) ?: moduleDirRelative
    // Default example: root /repo plus implementationDir libs/core gives /repo/libs/core,
    // canonicalised.
    val implementationDirAbsolute = File(
        stringValue(map, "implementationDirAbsolute")
            ?: File(implementationRootAbsolute, implementationDirRelative).path
    ).canonicalFile
    // Parsed entries always carry a non-blank placement, because stringValue drops blanks and the
    // default is STIG_SUBDIR.
    val placementName = stringValue(map, "placement") ?: "STIG_SUBDIR"
    val elementType = stringValue(map, "elementType")
        ?.let(::parseElementType)
        ?: ElementType.COMPONENT
    // A value that booleanValue cannot read, such as "maybe", counts as absent, so import stays
    // enabled.
    val importEnabled = booleanValue(map, "importEnabled") ?: true
    // An unrecognised severity fails the build and lists every accepted name.
    val failAt = stringValue(map, "failAt")
        ?.takeIf { it.isNotBlank() }
        ?.let { raw ->
            ProblemSeverity.parse(raw)
                ?: throw GradleException(
                    "Unknown failAt='$raw' for STIG element '$name'. Expected one of: ${ProblemSeverity.entries.joinToString { it.name }}"
                )
        }
    val pathFeasibility = stringValue(map, "pathFeasibility")
        ?.takeIf { it.isNotBlank() }
        ?.let(PathFeasibility::fromWire)
    val group = stringValue(map, "group")?.takeIf { it.isNotBlank() }
    val sourceProfile = stringValue(map, "sourceProfile")?.takeIf { it.isNotBlank() }
    return StigConfiguredElement(
        name = name,
        projectPath = projectPath,
        moduleDirRelative = moduleDirRelative,
        moduleDirAbsolute = moduleDirAbsolute,
        implementationRootRelative = implementationRootRelative,
        implementationRootAbsolute = implementationRootAbsolute,
        implementationDirRelative = implementationDirRelative,
        implementationDirAbsolute = implementationDirAbsolute,
        placementName = placementName,
        elementType = elementType,
        group = group,
        sourceProfile = sourceProfile,
        importEnabled = importEnabled,
        failAt = failAt,
        pathFeasibility = pathFeasibility,
        interfacePointModeName = stringValue(map, "interfacePointMode"),
        interfacePointLocation = stringValue(map, "interfacePointLocation"),
        buildSystemName = stringValue(map, "buildSystem"),
        bazelTarget = stringValue(map, "bazelTarget"),
        bazelTargetPattern = stringValue(map, "bazelTargetPattern"),
        bazelWorkspaceDir = stringValue(map, "bazelWorkspaceDir"),
        bazelBuildOptions = stringListValue(map, "bazelBuildOptions"),
        bazelStartupOptions = stringListValue(map, "bazelStartupOptions"),
        bazelCompdbTargets = stringListValue(map, "bazelCompdbTargets"),
        bazelInterfaceTargets = stringListValue(map, "bazelInterfaceTargets"),
        bazelCompilationUnits = stringListValue(map, "bazelCompilationUnits"),
    )
}

/**
 * Binds each configured element to its live subproject; a projectPath with no matching project
 * fails the whole resolution.
 */
fun resolveElementSpecs(rootProject: Project, configuredElements: List<StigConfiguredElement>): List<StigElementSpec> {
    val rootDir = rootProject.projectDir
    return configuredElements.map { entry ->
        val subproject = rootProject.findProject(entry.projectPath)
            ?: throw GradleException("Configured STIG element '${entry.name}' references missing project path '${entry.projectPath}'.")
        // projectDir comes from the Gradle subproject itself, while moduleDirAbsolute is copied
        // unchanged from the configured entry.
        val moduleDirAbsolute = subproject.projectDir.canonicalFile
        // The placement is read from the subproject's build file only when the entry's placement
        // is blank.
        val placementName = entry.placementName.ifBlank {
            resolvePlacementName(subproject.buildFile)
        }
        // For STIG_SUBDIR the package is inferred from the module's parent directory. For example,
        // /repo/libs/core/stig infers from /repo/libs/core.
        val baseDir = if (placementName == "STIG_SUBDIR") moduleDirAbsolute.parentFile else moduleDirAbsolute
        val basePackage = inferBasePackage(rootDir, null, baseDir)
        StigElementSpec(
            name = entry.name,
            projectPath = subproject.path,
            projectDir = moduleDirAbsolute,
            moduleDirRelative = entry.moduleDirRelative,
            moduleDirAbsolute = entry.moduleDirAbsolute,
            implementationRootAbsolute = entry.implementationRootAbsolute,
            implementationDirRelative = entry.implementationDirRelative,
            implementationDirAbsolute = entry.implementationDirAbsolute,
            basePackage = basePackage,
            placementName = placementName,
            elementType = entry.elementType,
            importEnabled = entry.importEnabled,
            failAt = entry.failAt,
            pathFeasibility = entry.pathFeasibility,
            interfacePointModeName = entry.interfacePointModeName,
            interfacePointLocation = entry.interfacePointLocation,
            buildSystemName = entry.buildSystemName,
            bazelTarget = entry.bazelTarget,
            bazelTargetPattern = entry.bazelTargetPattern,
            bazelWorkspaceDir = entry.bazelWorkspaceDir,
            bazelBuildOptions = entry.bazelBuildOptions,
            bazelStartupOptions = entry.bazelStartupOptions,
            bazelCompdbTargets = entry.bazelCompdbTargets,
            bazelInterfaceTargets = entry.bazelInterfaceTargets,
            bazelCompilationUnits = entry.bazelCompilationUnits,
        )
    }
}

/**
 * Every key read goes through here: values are stringified and trimmed, and null or blank counts
 * as absent.
 */
private fun stringValue(map: Map<*, *>, key: String): String? =
    map[key]?.toString()?.trim()?.takeIf { it.isNotBlank() }

/**
 * Accepts real Booleans or case-insensitive words. "Yes" gives true and " OFF " gives false; any
 * other type or word gives null.
 */
private fun booleanValue(map: Map<*, *>, key: String): Boolean? =
    when (val raw = map[key]) {
        is Boolean -> raw
        is String -> when (raw.trim().lowercase()) {
            "1", "true", "yes", "y", "on" -> true
            "0", "false", "no", "n", "off" -> false
            else -> null
        }
        else -> null
    }

/**
 * Matching is case-insensitive, so " component " resolves to COMPONENT; an unknown name fails and
 * lists the valid types.
 */
private fun parseElementType(raw: String): ElementType {
    val normalized = raw.trim().uppercase()
    return try {
        ElementType.valueOf(normalized)
    } catch (ex: IllegalArgumentException) {
        val expected = ElementType.entries.joinToString(", ") { it.name }
        throw GradleException("Unknown elementType='$raw'. Expected one of: $expected", ex)
    }
}

/**
 * Accepts a list or a comma-separated string and drops null and blank items. For example, "a, ,b"
 * gives [a, b]; any other type gives an empty list.
 */
private fun stringListValue(map: Map<*, *>, key: String): List<String> =
    when (val raw = map[key]) {
        is List<*> -> raw.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotBlank) }
        is String -> raw.split(',').mapNotNull { it.trim().takeIf(String::isNotBlank) }
        else -> emptyList()
    }

/**
 * Strips only a single leading "./" and a single trailing "/". For example, "./libs/core/" becomes
 * "libs/core".
 */
private fun normalizeRelativePath(value: String): String =
    value.trim()
        .removePrefix("./")
        .removeSuffix("/")

/**
 * Hands this element project's configuration, resolved through its group, repo and the `stigProject` defaults, on
 * to the build: appends it to the Gradle-level `stigElementConfigs` in the form [readStigElementsFromSettings]
 * parses, and returns it.
 */
internal fun Project.handOnStigElementConfig(
    element: StigElementExtension,
    context: StigProjectConfigContext,
): ResolvedStigElementConfig {
    // resolveProjectStigElement applies the group, repo and stigProject defaults; this function
    // only serialises and records the result.
    val resolved = resolveProjectStigElement(this, element, context)
    // Bazel fields are handed on only when the resolved build is a Bazel config; otherwise they
    // stay null and the reader treats them as absent.
    val bazel = resolved.build as? BazelBuildConfig
    // Keys match what parseConfiguredElement reads. Null values are read back as missing, and the
    // Bazel option lists pass as lists that stringListValue accepts.
    val entry = mapOf(
        "name" to (element.id?.trim()?.takeIf { it.isNotBlank() } ?: name),
        "projectPath" to resolved.modulePath,
        "moduleDir" to resolved.moduleDir,
        "moduleDirAbsolute" to resolved.moduleDirAbsolute,
        "implementationRoot" to resolved.implementationRoot,
        "implementationRootAbsolute" to resolved.implementationRootAbsolute,
        "implementationDir" to resolved.implementationDir,
        "implementationDirAbsolute" to resolved.implementationDirAbsolute,
        "placement" to resolved.placement.name,
        "elementType" to resolved.elementType.name,
        "importEnabled" to resolved.importEnabled,
        "failAt" to resolved.failAt.name,
        "pathFeasibility" to resolved.pathFeasibility?.wire,
        "group" to resolved.groupName,
        "sourceProfile" to resolved.repoName,
        "interfacePointMode" to resolved.interfacePointMode?.name,
        "interfacePointLocation" to resolved.interfacePointLocation,
        "buildSystem" to bazel?.let { "BAZEL" },
        "bazelTarget" to bazel?.target,
        "bazelTargetPattern" to bazel?.targetPattern,
        "bazelWorkspaceDir" to bazel?.workspaceDir,
        "bazelBuildOptions" to bazel?.buildOptions,
        "bazelStartupOptions" to bazel?.startupOptions,
        "bazelCompdbTargets" to bazel?.compdbTargets,
        "bazelInterfaceTargets" to bazel?.interfaceTargets,
    )
    val extra = gradle.extensions.extraProperties
    // A missing key or a value that is not a list starts from empty; the existing list is not
    // modified in place.
    val handedOn = (if (extra.has("stigElementConfigs")) extra.get("stigElementConfigs") as? List<*> else null).orEmpty()
    // Appending with plus builds a new list that holds every earlier entry in order followed by
    // this one, and stores it back.
    extra.set("stigElementConfigs", handedOn + entry)
    return resolved
}
