/*
 * Maps StigDokkaConfiguration onto AuthoredDocumentation, builds a page identity key, and defines
 * marker package names.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.AuthoredDocumentation
import java.io.File

/**
 * Path strings become File objects, while module directories pass through unchanged.
 */
internal fun StigDokkaConfiguration.authoredDocumentation(): AuthoredDocumentation =
    AuthoredDocumentation(
        files = documentationFiles.map(::File),
        moduleDirectories = documentationModules
    )

/**
 * The key joins module, kind and name with newline separators.
 */
internal fun AuthoredDocumentation.Page.identity(): String =
    "$module\n$kind\n$name"

internal const val referencedPagePackage = "__stig_referenced_page__"

internal const val authoredLinkPackage = "__stig_authored_link__"

private const val originTag = "stig-source-origin"
