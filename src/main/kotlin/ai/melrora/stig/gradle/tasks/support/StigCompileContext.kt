package ai.melrora.stig.gradle.tasks.support

import java.io.File

/** The `key=value` context that `stigBuildTargetFromBazel` writes (`user.repo.dir`, `bazel.execroot`, …). */
internal class StigCompileContext(private val values: Map<String, String>) {
    /** The value written for [key], blank when it was written empty; null when the key is absent. */
    operator fun get(key: String): String? = values[key]
}

/** Reads [file] line by line: the text before the first `=` is the key, the rest the value. */
internal fun readStigCompileContext(file: File): StigCompileContext =
    StigCompileContext(
        file.readLines()
            .filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=') },
    )
