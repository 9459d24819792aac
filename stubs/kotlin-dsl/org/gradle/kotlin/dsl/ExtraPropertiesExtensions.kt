// Stand-in: the few members of Gradle's Kotlin DSL (gradle-kotlin-dsl, not served here) that the Dokka and Kover
// Gradle plugins call at runtime; the in-process Gradle build puts it on the plugin classpath.
package org.gradle.kotlin.dsl

import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension

/**
 * `extra` of anything extension-aware: its extra-properties extension.
 * JVM: ExtraPropertiesExtensionsKt.getExtra(ExtensionAware): ExtraPropertiesExtension
 */
val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties
