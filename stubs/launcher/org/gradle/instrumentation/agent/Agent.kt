/*
 * Stand-in for Gradle's instrumentation agent (a distribution's lib/agents/gradle-instrumentation-agent jar, which no
 * registry serves): a distribution runs its builds with it, so Gradle loads plugins from their own jars and class
 * folders and instruments their classes as they load, instead of loading them from instrumented copies. Gradle finds it
 * on the system class path by this name and calls isApplied and installTransformer. Maven packs it as the launcher's
 * -javaagent (the jar target/stig-gradle-plugin-<version>-gradle-instrumentation-agent.jar).
 */
package org.gradle.instrumentation.agent

import java.lang.instrument.ClassFileTransformer
import java.lang.instrument.Instrumentation

object Agent {
    private var instrumentation: Instrumentation? = null

    @JvmStatic
    fun premain(args: String?, instrumentation: Instrumentation) {
        this.instrumentation = instrumentation
    }

    @JvmStatic
    fun isApplied(): Boolean = instrumentation != null

    @JvmStatic
    fun installTransformer(transformer: ClassFileTransformer): Boolean =
        instrumentation?.let { it.addTransformer(transformer); true } ?: false
}
