/*
 * Converts loosely typed element configuration maps, kept in the "stigElementConfigs" Gradle extra
 * property, into StigConfiguredElement records and then into StigComponentSpec objects tied to
 * real projects. readStigElementsFromSettings runs first: it trims values, normalizes paths,
 * applies defaults and rejects duplicate names. resolveComponentSpecs then takes its output, looks
 * up each project and settles placement and base package. The private map readers coerce strings,
 * lists and booleans. The placement enum is loaded reflectively by class name, so a missing class
 * surfaces as a GradleException.
 */
package ai.melrora.stig.gradle.config

import ai.melrora.stig.engine.elements.StigComponentSpec
import ai.melrora.stig.engine.elements.StigConfiguredElement
import ai.melrora.stig.engine.elements.inferBasePackage
import ai.melrora.stig.engine.elements.resolvePlacementName
import ai.melrora.stig.metamodels.highway.ElementType
import java.io.File
import java.util.Locale
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.provider.Property

// Resolves a ViewpointsPlacement constant by name at runtime.
internal fun resolvePlacementEnum(placementName: String): Any {
    // A missing class is rethrown as a GradleException that keeps the original cause.
    val placementEnumClass = try {
        Class.forName("ai.melrora.stig.engine.commands.common.ViewpointsPlacement") as Class<out Enum<*>>
    } catch (ex: ClassNotFoundException) {
        throw GradleException(
            "ViewpointsPlacement is not available on the classpath. Ensure the ai.melrora.stig Gradle plugin is applied.",
            ex,
        )
    }

    // Enum.valueOf still throws IllegalArgumentException for an unknown constant name, and nothing
    // here catches it; the cast to Class<Nothing> only satisfies the generic bound.
    @Suppress("UNCHECKED_CAST")
    return java.lang.Enum.valueOf(placementEnumClass as Class<Nothing>, placementName)
}

@Suppress("UNCHECKED_CAST")
internal fun setPlacementProperty(prop: Property<*>, placementName: String) {
    // The unchecked cast lets set accept a value whose type is only known at runtime.
    val typedProp = prop as Property<Any>
    typedProp.set(resolvePlacementEnum(placementName))
}

internal fun Project.readStigElementsFromSettings(): List<StigConfiguredElement> {
    // A list on the Gradle instance takes precedence over one on the root project; a non-List
    // value counts as absent, and with neither the result is empty.
    val rawList =
        (this.gradle.extensions.extraProperties.properties["stigElementConfigs"] as? List<*>)
            ?: (this.rootProject.extensions.extraProperties.properties["stigElementConfigs"] as? List<*>)
            ?: emptyList<Any?>()

    // Entries that are not maps, or lack a non-blank name, projectPath or moduleDir, are silently
    // dropped rather than reported.
    val parsed = rawList.mapNotNull { raw ->
        val map = raw as? Map<*, *> ?: return@mapNotNull null

        val name = map.stringValue("name")
            ?: return@mapNotNull null
        val projectPathRaw = map.stringValue("projectPath")
            ?: return@mapNotNull null
        // A path such as "app:core" becomes ":app:core".
        val projectPath = if (projectPathRaw.startsWith(":")) projectPathRaw else ":$projectPathRaw"
        val moduleDirRelative = map.stringValue("moduleDir")
            ?.normalizeRelativePath()
            ?: return@mapNotNull null
        // An explicit absolute path wins; otherwise the relative string is resolved against the
        // JVM working directory by canonicalFile.
        val moduleDirAbsolute = File(map.stringValue("moduleDirAbsolute") ?: moduleDirRelative).canonicalFile
        // Normalization can empty the value, e.g. "./" becomes "", which ifBlank maps back to ".".
        val implementationRootRelative = map.stringValue("implementationRoot")
            ?.normalizeRelativePath()
            ?.ifBlank { "." }
            ?: "."
        val implementationRootAbsolute =
            File(map.stringValue("implementationRootAbsolute") ?: implementationRootRelative).canonicalFile
        // Without its own value, the implementation directory reuses the module's relative path.
        val implementationDirRelative =
            map.stringValue("implementationDir")
                ?.normalizeRelativePath()
                ?: moduleDirRelative
        // With no explicit absolute path, the relative directory is joined onto the implementation
        // root, e.g. root /work plus "libs/a" gives /work/libs/a.
        val implementationDirAbsolute =
            File(
                map.stringValue("implementationDirAbsolute")
                    ?: File(implementationRootAbsolute, implementationDirRelative).path,
            ).canonicalFile

        // Defaults: placement STIG_SUBDIR, elementType COMPONENT, import enabled, analysis errors
        // not tolerated; absent Bazel lists become empty.
        StigConfiguredElement(
            name = name,
            projectPath = projectPath,
            moduleDirRelative = moduleDirRelative,
            moduleDirAbsolute = moduleDirAbsolute,
            implementationRootRelative = implementationRootRelative,
            implementationRootAbsolute = implementationRootAbsolute,
            implementationDirRelative = implementationDirRelative,
            implementationDirAbsolute = implementationDirAbsolute,
            placementName = map.stringValue("placement") ?: "STIG_SUBDIR",
            elementType = map.stringValue("elementType")
                ?.let { parseElementType(it) }
                ?: ElementType.COMPONENT,
            group = map.stringValue("group")?.takeIf { it.isNotBlank() },
            sourceProfile = map.stringValue("sourceProfile")?.takeIf { it.isNotBlank() },
            importEnabled = map.booleanValue("importEnabled") ?: true,
            continueOnCodeAnalysisErrors = map.booleanValue("continueOnCodeAnalysisErrors") ?: false,
            importFromName = map.stringValue("importFrom"),
            importFromLocation = map.stringValue("importFromLocation"),
            buildSystemName = map.stringValue("buildSystem"),
            bazelTarget = map.stringValue("bazelTarget"),
            bazelTargetPattern = map.stringValue("bazelTargetPattern"),
            bazelWorkspaceDir = map.stringValue("bazelWorkspaceDir"),
            bazelBuildOptions = map.stringListValue("bazelBuildOptions"),
            bazelStartupOptions = map.stringListValue("bazelStartupOptions"),
            bazelCompdbTargets = map.stringListValue("bazelCompdbTargets"),
            bazelInterfaceTargets = map.stringListValue("bazelInterfaceTargets"),
            bazelCompilationUnits = map.stringListValue("bazelCompilationUnits"),
        )
    }
    // The check runs only over entries that survived parsing, compares names case-sensitively and
    // reports every duplicate, sorted, in one exception.
    val duplicateNames = parsed.groupBy { it.name }.filterValues { it.size > 1 }.keys.sorted()
    if (duplicateNames.isNotEmpty()) {
        throw GradleException(
            "STIG element identifiers must be globally unique. Duplicate names: ${duplicateNames.joinToString(", ")}",
        )
    }
    return parsed
}

internal fun resolveComponentSpecs(
    rootProject: Project,
    configuredElements: List<StigConfiguredElement>,
): List<StigComponentSpec> {
    // The root project directory is the base from which inferBasePackage derives each package.
    val rootDir = rootProject.projectDir
    // Output order follows the input, and the first unknown project path aborts the whole
    // resolution.
    return configuredElements.map { entry ->
        val project = rootProject.findProject(entry.projectPath)
            ?: throw GradleException(
                "Configured STIG element '${entry.name}' references missing project path '${entry.projectPath}'.",
            )
        val canonicalProjectDir = project.projectDir.canonicalFile
        // Only a blank placement falls back to the name derived from the project's build file.
        val resolvedPlacement = if (entry.placementName.isBlank()) {
            resolvePlacementName(project.buildFile)
        } else {
            entry.placementName
        }
        // For STIG_SUBDIR the package is inferred from the project directory's parent, e.g.
        // /repo/orders/stig gives /repo/orders; other placements use the project directory itself.
        val effectiveModuleDir =
            if (resolvedPlacement == "STIG_SUBDIR") canonicalProjectDir.parentFile else canonicalProjectDir
        // projectPath comes from the found project rather than the raw entry, and moduleDir is the
        // canonical project directory.
        StigComponentSpec(
            name = entry.name,
            projectPath = project.path,
            moduleDir = canonicalProjectDir,
            moduleDirRelative = entry.moduleDirRelative,
            moduleDirAbsolute = entry.moduleDirAbsolute,
            implementationRootAbsolute = entry.implementationRootAbsolute,
            implementationDirRelative = entry.implementationDirRelative,
            implementationDirAbsolute = entry.implementationDirAbsolute,
            basePackage = inferBasePackage(rootDir, null, effectiveModuleDir),
            placementName = resolvedPlacement,
            elementType = entry.elementType,
            importEnabled = entry.importEnabled,
            continueOnCodeAnalysisErrors = entry.continueOnCodeAnalysisErrors,
            importFromName = entry.importFromName,
            importFromLocation = entry.importFromLocation,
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

// Trimmed string form of the value, or null when missing or blank.
private fun Map<*, *>.stringValue(key: String): String? {
    // Non-string values go through toString, so 42 becomes "42".
    val raw = this[key] ?: return null
    return when (raw) {
        is String -> raw.trim().takeIf { it.isNotBlank() }
        else -> raw.toString().trim().takeIf { it.isNotBlank() }
    }
}

private fun Map<*, *>.stringListValue(key: String): List<String> {
    // A list keeps its non-null, non-blank items; a string is split on commas, so " a, ,b" gives
    // ["a", "b"]; any other type gives an empty list.
    val raw = this[key] ?: return emptyList()
    return when (raw) {
        is List<*> -> raw.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotBlank) }
        is String -> raw.split(',').mapNotNull { it.trim().takeIf(String::isNotBlank) }
        else -> emptyList()
    }
}

private fun Map<*, *>.booleanValue(key: String): Boolean? {
    // Unrecognized strings and other types give null, so the caller's default applies, e.g.
    // "maybe" for importEnabled still means true.
    return when (val raw = this[key]) {
        null -> null
        is Boolean -> raw
        is String -> when (raw.trim().lowercase(Locale.ROOT)) {
            "1", "true", "y", "yes", "on" -> true
            "0", "false", "n", "no", "off" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Only one leading "./" and one trailing "/" are removed, e.g. "./a/b/" becomes "a/b".
 */
private fun String.normalizeRelativePath(): String =
    trim().removePrefix("./").removeSuffix("/")

private fun parseElementType(raw: String): ElementType =
    try {
        // Matching is case-insensitive, so "component" gives COMPONENT; Locale.ROOT keeps
        // uppercasing independent of the default locale.
        ElementType.valueOf(raw.trim().uppercase(Locale.ROOT))
    } catch (ex: IllegalArgumentException) {
        // The error lists every ElementType name so the accepted values are visible.
        val expected = ElementType.entries.joinToString(", ") { it.name }
        throw GradleException("Unknown elementType='$raw'. Expected one of: $expected", ex)
    }
