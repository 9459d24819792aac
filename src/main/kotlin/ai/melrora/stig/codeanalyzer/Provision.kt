package ai.melrora.stig.codeanalyzer

import java.nio.file.Path

/**
 * Provisioning of the `code-analyzer` binary for a given `version`.
 *
 * Stub: [provisionAndLocate] always throws [NotImplementedError].
 */
object Provision {
    fun provisionAndLocate(version: String): Path = throw NotImplementedError("Provision.provisionAndLocate is a Phase 1 stub. Implementation lands in Phase 6 \u2014 see stig-docs/.../workplan/issue4-stig-code-analyzer.md.")
}
