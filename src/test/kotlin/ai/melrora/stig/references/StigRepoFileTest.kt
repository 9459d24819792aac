/*
 * Shows that validateRelativePath accepts a plain relative path and throws
 * IllegalArgumentException for blank, absolute, escaping, dot-prefixed and backslash paths, and
 * that the constructor rejects an empty first argument.
 */
package ai.melrora.stig.references

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import java.io.File

/** Repository paths must stay inside their repository. */
class StigRepoFileTest {
    @Test
    fun `only relative paths inside the repository are accepted`() {
        assertDoesNotThrow { StigRepoFile.validateRelativePath("include/adc.h") }
        listOf("", " ", "/etc/passwd", "a/../../b", "./a", "a\\b").forEach { path ->
            assertThrows<IllegalArgumentException>(path) { StigRepoFile.validateRelativePath(path) }
        }
        assertThrows<IllegalArgumentException> { StigRepoFile("", "a.h", File("/r/a.h")) }
    }
}
