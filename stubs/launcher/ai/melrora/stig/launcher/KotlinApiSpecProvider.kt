/*
 * Part of the `gradle` stand-in: with Gradle's normal class-loader setup (see pom.xml, GlobalScopeServices), plugins
 * see only the packages the Gradle API exports. A Gradle distribution also exports the Kotlin standard library, which
 * the Kotlin and Dokka Gradle plugins need; this provider does so for the in-process build.
 */
package ai.melrora.stig.launcher

import org.gradle.initialization.GradleApiSpecProvider

class KotlinApiSpecProvider : GradleApiSpecProvider {
    override fun get(): GradleApiSpecProvider.Spec = object : GradleApiSpecProvider.SpecAdapter() {
        override fun getExportedPackages(): Set<String> = setOf("kotlin", "org.jetbrains.annotations", "org.intellij.lang.annotations")
    }
}
