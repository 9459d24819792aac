// Stand-in: the few members of Gradle's Kotlin DSL (gradle-kotlin-dsl, not served here) that the Dokka and Kover
// Gradle plugins call at runtime; the in-process Gradle build puts it on the plugin classpath.
package org.gradle.kotlin.dsl

import kotlin.reflect.KProperty

/**
 * `val x by something`: a value that is its own delegate provider. Dokka's compiled `by lazy { }` properties
 * resolved to this operator, so it is called with a kotlin.Lazy and must hand back that same Lazy.
 * JVM: NamedDomainObjectCollectionExtensionsKt.provideDelegate(Object, Object, KProperty): Object
 */
operator fun <T> T.provideDelegate(thisRef: Any?, property: KProperty<*>): T = this
