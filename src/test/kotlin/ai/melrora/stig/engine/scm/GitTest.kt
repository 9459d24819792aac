/*
 * Builds real repositories in a temporary directory with the git command and checks that the
 * metadata readers find the same root, HEAD commit, branch and remote that git reports. The long
 * test runs in a fixed order: a first commit and a remote, then a remote default branch, a second
 * commit and packed refs, then a linked work tree. Each step depends on the state the step before
 * it left. A second test checks remote URL and path normalisation on literal strings.
 */
package ai.melrora.stig.engine.scm

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Git metadata read from the files of repositories made here with the git command. */
class GitTest {
    @TempDir
    lateinit var dir: File

    /**
     * Runs git in workDir with a fixed identity so commits work without user config, merges stderr
     * into the output, and fails with that output on a non-zero exit; it returns the trimmed
     * output, such as a commit hash.
     */
    private fun git(workDir: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t", *args))
            .directory(workDir).redirectErrorStream(true).start()
        // The output is read in full before waitFor, so a full pipe cannot block the process.
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $out" }
        return out.trim()
    }

    @Test
    fun `root, HEAD, branch and remote are read from a checkout, its packed refs and a linked work tree`() {
        val repo = File(dir, "repo").apply { mkdirs() }
        git(repo, "init", "-q", "-b", "main")
        File(repo, "src/lib").mkdirs()
        File(repo, "src/lib/a.c").writeText("int a;\n")
        git(repo, "add", ".")
        git(repo, "commit", "-q", "-m", "one")
        git(repo, "remote", "add", "origin", "git@github.com:acme/brakes.git")
        val head = git(repo, "rev-parse", "HEAD")

        // The search starts in a subdirectory and climbs to the checkout; both sides are
        // canonicalised so the comparison ignores how the temporary path is spelled.
        val root = findGitRoot(File(repo, "src/lib"))!!
        assertEquals(repo.canonicalFile, root.canonicalFile)
        val gitDir = resolveGitDir(root)!!
        assertEquals(head, readGitHeadCommit(gitDir))
        // The branch is read starting from the src subdirectory, not from the git directory.
        assertEquals("main", readGitCurrentBranch(File(repo, "src")))
        // The SSH remote normalises to its https web address.
        assertEquals("https://github.com/acme/brakes", readGitRemoteUrl(gitDir)?.let(::normalizeRemoteUrl))
        // A directory with no checkout above it gives null.
        assertNull(findGitRoot(File(dir, "elsewhere").apply { mkdirs() }))

        // The remote's default branch, once fetched, is what PARENT links point at; a newer local commit is HEAD.
        git(repo, "update-ref", "refs/remotes/origin/main", head)
        git(repo, "symbolic-ref", "refs/remotes/origin/HEAD", "refs/remotes/origin/main")
        git(repo, "commit", "-q", "--allow-empty", "-m", "two")
        // pack-refs moves the refs into packed-refs, so the readers must find them there instead
        // of as loose files.
        git(repo, "pack-refs", "--all")
        val second = git(repo, "rev-parse", "HEAD")
        assertEquals(second, readGitHeadCommit(gitDir))
        // The remote default branch still resolves to the first commit while HEAD has moved on to
        // the second.
        assertEquals(head, readRemoteDefaultBranchCommit(repo))
        // With CommitRef.PARENT the info takes the remote default branch commit instead of HEAD,
        // the remote path /fw/ is trimmed to fw, and the edit ref is the current branch.
        val info = resolveGitRepoInfo(File(repo, "src"), explicitCommitRef = CommitRef.PARENT, explicitRemotePath = "/fw/")!!
        assertEquals(listOf(repo.canonicalFile, "https://github.com/acme/brakes", "fw", head, "main"),
            listOf(info.root.canonicalFile, info.remoteUrl, info.remotePath, info.commit, info.editRef))
        // A root that is no checkout is described by its explicit settings alone.
        assertNull(resolveGitRepoInfo(repo, gitOwnership = GitOwnership.NONE))

        // A linked work tree has a .git file; its HEAD is its own, its refs are the main repository's.
        val tree = File(dir, "tree")
        // The work tree starts at the first commit on a new branch named fix.
        git(repo, "worktree", "add", "-q", "-b", "fix", tree.path, head)
        // The extension form of resolveGitDir follows the work tree's .git file.
        val treeGitDir = tree.resolveGitDir()!!
        assertEquals(head, treeGitDir.readGitHeadCommit())
        assertEquals("fix", readGitCurrentBranch(tree))
        // The remote comes from the main repository's config and is returned raw, without
        // normalisation.
        assertEquals("git@github.com:acme/brakes.git", readGitRemoteUrl(treeGitDir))
    }

    @Test
    fun `remote URLs normalize to their web address`() {
        // The SSH port and .git suffix are dropped; on the https remote the user, .git and
        // trailing slash are dropped but the port stays.
        assertEquals("https://gitlab.example.org/grp/sub/repo", normalizeRemoteUrl("ssh://git@gitlab.example.org:2222/grp/sub/repo.git"))
        assertEquals("https://host:8443/o/r", normalizeRemoteUrl("https://user@host:8443/o/r.git/"))
        assertNull(normalizeRemoteUrl("not a remote"))
        // Blanks and slashes are trimmed from both ends of a remote path.
        assertEquals("a/b", normalizeRemotePath(" /a/b/ "))
    }
}
