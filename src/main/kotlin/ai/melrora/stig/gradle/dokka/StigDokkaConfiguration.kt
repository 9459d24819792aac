/*
 * Holds the settings that a Dokka plugin reads as a ConfigurableBlock, gathered in one immutable
 * data class. Any property the supplied configuration leaves out falls back to its constructor
 * default.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.dsl.ReviewConfig
import org.jetbrains.dokka.plugability.ConfigurableBlock

/**
 * Every property has a default, so the class can be built with no arguments. That gives enabled
 * false, inlineIssues, viewSourceLinks and ideaSourceLinks true, editSourceLinks false, the
 * documentation mode "FULL" with a maximum text length of -1, and empty lists and maps. As a data
 * class it compares by value, and copy can change single settings.
 */
internal data class StigDokkaConfiguration(
    val enabled: Boolean = false,
    val modelLibrary: Boolean = false,
    val modelDocumentationMode: String = "FULL",
    val modelDocumentationMaxTextLength: Int = -1,
    val modelDocumentationModes: Map<String, String> = emptyMap(),
    val modelDocumentationTextLimits: Map<String, Int> = emptyMap(),
    val review: ReviewConfig = ReviewConfig(),
    val reviewModuleId: String = "",
    val elementId: String = "",
    val modelClasspath: List<String> = emptyList(),
    val modelOutputClasspath: List<String> = emptyList(),
    val modelModuleDirectories: Map<String, String> = emptyMap(),
    val logicalOwnerProjects: Map<String, String> = emptyMap(),
    val explicitContextModules: List<String> = emptyList(),
    val sourceRoots: List<String> = emptyList(),
    val documentationFiles: List<String> = emptyList(),
    val documentationModules: Map<String, String> = emptyMap(),
    val includeOrigins: Map<String, String> = emptyMap(),
    val moduleIntroSources: Map<String, String> = emptyMap(),
    val issuesFiles: List<String> = emptyList(),
    val modelCheckTable: String = "",
    val modelCheckDiagnostics: String = "",
    val inlineIssues: Boolean = true,
    val generatedSourceRoots: List<String> = emptyList(),
    val projectRoot: String = "",
    val elementDirectory: String = "",
    val viewSourceLinks: Boolean = true,
    val editSourceLinks: Boolean = false,
    val ideaSourceLinks: Boolean = true,
    val moduleQuickLinksEnabled: Boolean = false,
    val modulePackagePrefix: String = "",
    val moduleImagesPrefix: String = "",
    val moduleViewpointPathPrefix: String = "",
    val repos: List<StigDokkaRepoConfiguration> = emptyList()
) : ConfigurableBlock
