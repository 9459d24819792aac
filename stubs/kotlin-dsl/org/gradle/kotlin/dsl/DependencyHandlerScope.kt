// Stand-in: the few members of Gradle's Kotlin DSL (gradle-kotlin-dsl, not served here) that the Dokka and Kover
// Gradle plugins call at runtime; the in-process Gradle build puts it on the plugin classpath.
package org.gradle.kotlin.dsl

import org.gradle.api.artifacts.dsl.DependencyHandler

/**
 * Receiver of `dependencies { }` blocks: a DependencyHandler that forwards every call to the project's handler.
 * Dokka casts it to DependencyHandler (2.2.0) and calls attributesSchema(Action) on it (2.0.0/2.1.0).
 */
open class DependencyHandlerScope(val dependencies: DependencyHandler) : DependencyHandler by dependencies
