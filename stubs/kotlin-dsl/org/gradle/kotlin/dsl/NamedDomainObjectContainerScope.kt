// Stand-in: the few members of Gradle's Kotlin DSL (gradle-kotlin-dsl, not served here) that the Dokka and Kover
// Gradle plugins call at runtime; the in-process Gradle build puts it on the plugin classpath.
package org.gradle.kotlin.dsl

import org.gradle.api.NamedDomainObjectContainer

/**
 * Receiver of `container { ... }` blocks: a NamedDomainObjectContainer that forwards every call to the wrapped one.
 * JVM: static field Companion; NamedDomainObjectContainerScope$Companion.of(NamedDomainObjectContainer):
 * NamedDomainObjectContainerScope; configureEach(Action) callable with invokevirtual.
 */
class NamedDomainObjectContainerScope<T : Any> private constructor(
    private val container: NamedDomainObjectContainer<T>,
) : NamedDomainObjectContainer<T> by container {
    companion object {
        fun <T : Any> of(container: NamedDomainObjectContainer<T>): NamedDomainObjectContainerScope<T> =
            NamedDomainObjectContainerScope(container)
    }
}
