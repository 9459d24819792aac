/*
 * Gradle helpers for Dokka. They choose which generated documentation assets under the build
 * directory to pick up, name the Dokka module after the project path, and build relative "images"
 * paths. The path helpers count the dot-separated segments of a module name to decide how many
 * "../" steps lead back to the images directory.
 */
package ai.melrora.stig.gradle.config

import org.gradle.api.Project
import org.gradle.api.file.FileTree

/**
 * The same ten patterns are matched under both docs/ and stig/docs/; the build directory is
 * resolved when this is called, not lazily.
 */
internal fun Project.stigGeneratedDocsAssets(): FileTree =
    fileTree(layout.buildDirectory.asFile.get()).apply {
        include("docs/**/*.dot")
        include("docs/**/*.cyjson")
        include("docs/**/*.cyjson.gz")
        include("docs/**/*.sigma.json")
        include("docs/**/*--model-check-results.json")
        include("docs/**/*--model-check-table.json")
        include("docs/**/*--source-browser-manifest.json")
        include("docs/**/*--source-browser-source--*.txt.gz")
        include("docs/**/*.pruning.json")
        include("docs/**/*.svg")
        include("stig/docs/**/*.dot")
        include("stig/docs/**/*.cyjson")
        include("stig/docs/**/*.cyjson.gz")
        include("stig/docs/**/*.sigma.json")
        include("stig/docs/**/*--model-check-results.json")
        include("stig/docs/**/*--model-check-table.json")
        include("stig/docs/**/*--source-browser-manifest.json")
        include("stig/docs/**/*--source-browser-source--*.txt.gz")
        include("stig/docs/**/*.pruning.json")
        include("stig/docs/**/*.svg")
    }

/**
 * Dokka module name derived from the Gradle project path, with ':' replaced by '.'.
 * Falls back to the project name when the path is blank (root project).
 */
internal fun Project.stigDokkaModuleName(): String =
    path.removePrefix(":").replace(':', '.').ifBlank { name }

/**
 * Counts non-empty dot segments after trimming spaces and outer dots, at least one, then adds one
 * level; "core.model" gives 3 and a blank name gives 2.
 */
internal fun dokkaAggregatePackageDepth(dokkaModuleName: String): Int {
    val moduleSegments = dokkaModuleName
        .trim()
        .trim('.')
        .split('.')
        .filter { it.isNotEmpty() }
        .size
        .coerceAtLeast(1)
    return moduleSegments + 1
}

/**
 * For "core.model" this is "../../../images".
 */
internal fun dokkaAggregateImagesPrefix(dokkaModuleName: String): String =
    "../".repeat(dokkaAggregatePackageDepth(dokkaModuleName)) + "images"

/**
 * Uses the same segment count without the extra level, so "core.model" gives "../../images".
 */
internal fun dokkaAggregateModuleImagesPrefix(dokkaModuleName: String): String {
    val moduleSegments = dokkaModuleName
        .trim()
        .trim('.')
        .split('.')
        .filter { it.isNotEmpty() }
        .size
        .coerceAtLeast(1)
    return "../".repeat(moduleSegments) + "images"
}

/**
 * Always two levels up, whatever the module name: "../../images".
 */
internal fun dokkaModulePreviewImagesPrefix(): String = "../".repeat(2) + "images"

internal fun dokkaModulePreviewModuleImagesPrefix(): String = "images"
