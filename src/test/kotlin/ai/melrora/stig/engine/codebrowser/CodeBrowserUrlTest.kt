/*
 * Exercises the code browser URL builders with two fixed repository contexts, one nested inside
 * the other. The outer one is a GitHub SSH remote at /w and the inner one a GitLab HTTPS remote at
 * /w/vendor/lib. Source, edit, tree, commit and IDEA links are asserted as exact strings.
 * contextsFrom is checked to turn parallel lists into contexts.
 */
package ai.melrora.stig.engine.codebrowser

import ai.melrora.stig.engine.scm.CodeBrowser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** Which source links the code browsers get, and which repository a file belongs to. */
class CodeBrowserUrlTest {
    /**
     * The outer context names a branch for edits; the inner one gives the remote path src and no
     * edit branch.
     */
    private val outer = CodeBrowserUrl.Context(Path.of("/w"), "git@github.com:acme/app.git", "c0ffee", editRef = "main")
    private val inner = CodeBrowserUrl.Context(Path.of("/w/vendor/lib"), "https://gitlab.acme.org/fw/lib", "abc123", "src")

    @Test
    fun `a file links into the deepest repository that holds it, in that browser's URL form`() {
        val contexts = listOf(outer, inner)
        // Both contexts hold /w/vendor/lib/x/a.c, and the inner, deeper root wins, so the link
        // uses GitLab's /-/blob/ form, the inner commit and its src prefix.
        assertEquals(
            CodeBrowserUrl.Link("https://gitlab.acme.org/fw/lib/-/blob/abc123/src/x/a.c#L7", CodeBrowser.GITLAB),
            CodeBrowserUrl.resolveSourceLink("/w/vendor/lib/x/a.c", null, 7, contexts),
        )
        // A line of 0 adds no #L anchor, and the SSH remote becomes an https GitHub address
        // without .git.
        assertEquals("https://github.com/acme/app/blob/c0ffee/docs/b.md",
            CodeBrowserUrl.resolveSourceUrl("/w/docs/b.md", null, 0, contexts))
        // Edit links need a branch: only the outer repository names one.
        assertEquals("https://github.com/acme/app/edit/main/docs/b.md#L3",
            CodeBrowserUrl.resolveEditLink("/w/docs/b.md", null, 3, contexts)?.url)
        assertNull(CodeBrowserUrl.resolveEditLink("/w/vendor/lib/x/a.c", null, 3, contexts))
        // A relative path is placed only when the repository is not in doubt.
        assertNull(CodeBrowserUrl.resolveSourceLink("/elsewhere/c.c", "x/c.c", 1, contexts))
        assertEquals("https://gitlab.acme.org/fw/lib/-/blob/abc123/src/x/c.c#L1",
            CodeBrowserUrl.resolveSourceUrl("/elsewhere/c.c", "x/c.c", 1, listOf(inner)))
    }

    @Test
    fun `repository, commit and IDEA links, and contexts from the build's repository lists`() {
        // The repository root URL uses GitLab's /-/tree/ form at the commit, followed by the
        // remote path.
        assertEquals("https://gitlab.acme.org/fw/lib/-/tree/abc123/src", CodeBrowserUrl.buildRepositoryRootUrl(inner))
        assertEquals("https://github.com/acme/app/commit/c0ffee", CodeBrowserUrl.buildCommitUrl(outer))
        // The IDEA link carries the raw remote URL and the path relative to /w with its line, each
        // percent-encoded.
        assertEquals(
            "jetbrains://idea/navigate/reference?origin=git%40github.com%3Aacme%2Fapp.git&path=docs%2Fb.md%3A4",
            CodeBrowserUrl.buildIdeaUrl(Path.of("/w"), "/w/docs/b.md", 4, outer),
        )
        // The lists are parallel by index: git roots, remote URLs, commits, remote paths and
        // browser names.
        val contexts = CodeBrowserUrl.contextsFrom(
            listOf("/r1", "/r2", "/r3"), listOf("https://github.com/a/b", "", "https://github.com/c/d"),
            listOf("1111", "2222", "3333"), listOf("/p/", "", ""), listOf("GITLAB", "", "bogus"),
        )
        // The second entry, with an empty remote URL, yields no context.
        assertEquals(listOf(Path.of("/r1"), Path.of("/r3")), contexts.map { it.gitRoot })
        // The remote path /p/ is trimmed to p, GITLAB is parsed as a browser, and an unknown name
        // falls back to AUTO.
        assertEquals(listOf("p" to CodeBrowser.GITLAB, "" to CodeBrowser.AUTO), contexts.map { it.remotePath to it.codeBrowser })
    }
}
