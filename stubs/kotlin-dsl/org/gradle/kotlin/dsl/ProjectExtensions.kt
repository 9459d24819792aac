// Stand-in: the few members of Gradle's Kotlin DSL (gradle-kotlin-dsl, not served here) that the Dokka and Kover
// Gradle plugins call at runtime; the in-process Gradle build puts it on the plugin classpath.
package org.gradle.kotlin.dsl

import org.gradle.api.Project

/**
 * `project.dependencies { ... }`: runs the block with the project's dependency handler as receiver.
 * JVM: ProjectExtensionsKt.dependencies(Project, Function1): void
 */
fun Project.dependencies(configuration: DependencyHandlerScope.() -> Unit) {
    DependencyHandlerScope(dependencies).configuration()
}
