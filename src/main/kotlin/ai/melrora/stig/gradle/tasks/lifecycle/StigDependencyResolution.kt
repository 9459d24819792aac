/*
 * Forces a Gradle build and all of its included builds to resolve their dependency classpaths,
 * their buildscript classpaths and the sources for both, then fetches the Gradle distribution
 * sources and the sources of the Groovy modules bundled with the running Gradle. The entry point
 * resolves builds first and Gradle's own sources after. resolveBuild recurses depth-first through
 * included builds, sharing one visited set. For each project it runs resolveJvm and
 * resolveBuildscript while holding that project's mutable state. Any failure stops the run with an
 * exception, and every success is only logged.
 */
package ai.melrora.stig.gradle.tasks.lifecycle

import ai.melrora.stig.gradle.plugin.StigSource
import ai.melrora.stig.gradle.plugin.stigSource
import groovy.lang.GroovySystem
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.attributes.Bundling
import org.gradle.api.attributes.Category
import org.gradle.api.attributes.DocsType
import org.gradle.api.attributes.Usage
import org.gradle.api.artifacts.result.ResolvedArtifactResult
import org.gradle.api.artifacts.result.UnresolvedArtifactResult
import org.gradle.api.artifacts.result.UnresolvedComponentResult
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.logging.Logger
import org.gradle.internal.build.BuildState
import org.gradle.internal.composite.IncludedBuildInternal
import org.gradle.jvm.JvmLibrary
import org.gradle.language.base.artifact.SourcesArtifact

internal object StigDependencyResolution {
    /**
     * The visited set is shared by the whole recursion, so a build reached through two include
     * paths is processed once. Gradle and Groovy sources are fetched a single time, through the
     * root project, after every build has been handled.
     */
    fun resolve(root: Project) {
        val visited = mutableSetOf<File>()
        resolveBuild(visited, root, (root.gradle as GradleInternal).owner)
        resolveGradleSources(root)
    }

    /**
     * Used for both settings and project script handlers. A handler without a "classpath"
     * configuration is skipped silently. The resolved components are then passed to the artifact
     * resolution API to fetch their SourcesArtifact files.
     */
    private fun resolveBuildscript(script: ScriptHandler, owner: String, logger: Logger) {
        val classpath = script.configurations.findByName("classpath") ?: return
        val resolution = classpath.incoming.resolutionResult
        // Gradle 8.11.1 names the root of a script classpath as a module (unspecified:unspecified:unspecified).
        val components = resolution.allComponents.filter { it != resolution.root }
            .map { it.id }
            .filterIsInstance<ModuleComponentIdentifier>()
            .distinct()
        // With no module components there is nothing to query, so the artifact query is never run
        // with an empty list.
        if (components.isEmpty()) return
        val result = script.dependencies.createArtifactResolutionQuery()
            .forComponents(components)
            .withArtifacts(JvmLibrary::class.java, SourcesArtifact::class.java).execute()
        // Only the first unresolved component is reported, and its failure becomes the cause of
        // the thrown exception. The same pattern is used for unresolved artifacts below.
        result.components.filterIsInstance<UnresolvedComponentResult>().firstOrNull()?.let {
            throw GradleException("Could not resolve buildscript source component ${it.id}", it.failure)
        }
        val artifacts = result.resolvedComponents.flatMap { it.getArtifacts(SourcesArtifact::class.java) }
        artifacts.filterIsInstance<UnresolvedArtifactResult>().firstOrNull()?.let {
            throw GradleException("Could not resolve buildscript source artifact ${it.id}", it.failure)
        }
        logger.lifecycle("Verified ${artifacts.filterIsInstance<ResolvedArtifactResult>().map { it.file }.size} buildscript source attachments in $owner.")
    }

    /**
     * Selects resolvable configurations named compileClasspath or runtimeClasspath, or ending in
     * those words, such as testCompileClasspath. They are sorted by name so the resolution order
     * and the log output are the same on every run.
     */
    private fun resolveJvm(project: Project) {
        val configurations = project.configurations
            .filter { it.isCanBeResolved && (it.name in setOf("compileClasspath", "runtimeClasspath") || it.name.endsWith("CompileClasspath") || it.name.endsWith("RuntimeClasspath")) }
            .sortedBy(Configuration::getName)
        // Components whose group is one of these names are left out both of the source query and
        // of the artifact view.
        val ideIdentities = setOf("bundledModule", "bundledPlugin", "localIde")
        // A linked set keeps first-seen order and drops duplicates, so a module found on both
        // compileClasspath and runtimeClasspath is queried only once.
        val dependencies = linkedSetOf<ModuleComponentIdentifier>()
        configurations.forEach { configuration ->
            configuration.resolve()
            dependencies += configuration.incoming.resolutionResult.allComponents
                .map { it.id }
                .filterIsInstance<ModuleComponentIdentifier>()
                .filterNot { it.group in ideIdentities }
            // Variant reselection asks each module for a separate variant with these attributes,
            // which are the standard Gradle attributes of a published sources variant, instead of
            // the classpath variant. Reading files.files forces the download, and the result is
            // discarded.
            configuration.incoming.artifactView {
                it.withVariantReselection()
                it.componentFilter { component -> component is ModuleComponentIdentifier && component.group !in ideIdentities }
                it.attributes {
                    it.attribute(Usage.USAGE_ATTRIBUTE, project.objects.named(Usage::class.java, Usage.JAVA_RUNTIME))
                    it.attribute(Category.CATEGORY_ATTRIBUTE, project.objects.named(Category::class.java, Category.DOCUMENTATION))
                    it.attribute(Bundling.BUNDLING_ATTRIBUTE, project.objects.named(Bundling::class.java, Bundling.EXTERNAL))
                    it.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, project.objects.named(DocsType::class.java, DocsType.SOURCES))
                }
            }.files.files
            project.logger.lifecycle("Verified dependency classpath: ${project.path}:${configuration.name}")
        }
        if (dependencies.isEmpty()) return
        // A second pass fetches sources through the artifact resolution API by module coordinates,
        // independent of variant metadata. An unresolved component or artifact here fails the
        // build.
        val result = project.dependencies.createArtifactResolutionQuery()
            .forComponents(dependencies)
            .withArtifacts(JvmLibrary::class.java, SourcesArtifact::class.java).execute()
        result.components.filterIsInstance<UnresolvedComponentResult>().firstOrNull()?.let {
            throw GradleException("Could not resolve IDE source component ${it.id}", it.failure)
        }
        val sourceArtifacts = result.resolvedComponents.flatMap { it.getArtifacts(SourcesArtifact::class.java) }
        sourceArtifacts.filterIsInstance<UnresolvedArtifactResult>().firstOrNull()?.let {
            throw GradleException("Could not resolve IDE source artifact ${it.id}", it.failure)
        }
        project.logger.lifecycle("Verified ${sourceArtifacts.filterIsInstance<ResolvedArtifactResult>().map { it.file }.size} source attachments in ${project.path}.")
    }

    /**
     * A detached resolver keeps this Ivy repository out of the project's own repositories. Content
     * filtering limits it to gradle:gradle, so no other module is looked up there.
     */
    private fun resolveGradleSources(project: Project) {
        val internal = project as ProjectInternal
        val resolver = internal.newDetachedResolver()
        resolver.repositories.ivy {
            it.name = "Gradle distributions"
            it.setUrl("https://services.gradle.org/distributions")
            // For Gradle 8.11.1 the dependency below maps to gradle-8.11.1-src.zip under the
            // distributions URL. artifact() metadata means no Ivy descriptor is fetched.
            it.patternLayout { it.artifact("gradle-[revision]-[classifier].[ext]") }
            it.metadataSources { it.artifact() }
            it.content { it.includeModule("gradle", "gradle") }
        }
        val source = resolver.dependencies.create("gradle:gradle:${internal.gradle.gradleVersion}:src@zip")
        // Non-transitive, and singleFile throws unless exactly one file resolves.
        val archive = resolver.configurations.detachedConfiguration(source).apply {
            isTransitive = false
        }.singleFile
        internal.logger.lifecycle("Verified Gradle distribution sources for IDEA: ${archive.name}")
        // The Groovy version comes from the Groovy runtime Gradle has loaded, so it matches the
        // jars in the distribution's lib directory.
        val groovy = GroovySystem.getVersion()
        // Groovy 3, which Gradle 8.11.1 bundles, is published as org.codehaus.groovy; Groovy 4 as org.apache.groovy.
        val groovyGroup = if (groovy.startsWith("3.")) "org.codehaus.groovy" else "org.apache.groovy"
        // With Groovy 3.0.9, for example, lib/groovy-json-3.0.9.jar passes the filter and yields
        // the module name groovy-json.
        val suffix = "-$groovy.jar"
        val distribution = requireNotNull(internal.gradle.gradleHomeDir) { "Gradle distribution directory is unavailable." }
        // listFiles returns null when lib cannot be listed, which turns into an
        // IllegalArgumentException.
        val modules = distribution.resolve("lib").listFiles()?.asSequence()
            ?.filter { it.name.startsWith("groovy-") && it.name.endsWith(suffix) }
            ?.map { it.name.removeSuffix(suffix) }
            ?.distinct()
            ?.sorted()
            ?.toList()
            ?: throw IllegalArgumentException("Cannot list Gradle libraries in ${distribution.resolve("lib")}.")
        check(modules.isNotEmpty()) { "No bundled Groovy $groovy modules found in Gradle ${internal.gradle.gradleVersion}." }
        // Each module is queried separately against the root project's repositories. Zero or
        // several resolved source JARs for one module are treated as an error.
        modules.forEach { module ->
            val result = internal.dependencies.createArtifactResolutionQuery()
                .forModule(groovyGroup, module, groovy)
                .withArtifacts(JvmLibrary::class.java, SourcesArtifact::class.java).execute()
            result.components.filterIsInstance<UnresolvedComponentResult>().firstOrNull()?.let {
                throw GradleException("Could not resolve Gradle IDE dependency $groovyGroup:$module:$groovy", it.failure)
            }
            val artifacts = result.resolvedComponents.flatMap { it.getArtifacts(SourcesArtifact::class.java) }
            artifacts.filterIsInstance<UnresolvedArtifactResult>().firstOrNull()?.let {
                throw GradleException("Could not resolve Gradle IDE sources for $module:$groovy", it.failure)
            }
            val sources = artifacts.filterIsInstance<ResolvedArtifactResult>().singleOrNull()
                ?: error("Expected one Gradle IDE source JAR for $module:$groovy.")
            internal.logger.info("Verified Gradle IDE source: ${sources.file.name}")
        }
        internal.logger.lifecycle("Verified ${modules.size} bundled Groovy source JARs for IDEA.")
    }

    private fun resolveBuild(
        visited: MutableSet<File>,
        root: Project,
        build: BuildState,
    ) {
        // The canonical directory makes different spellings of one path count as the same build.
        // Returning on a revisit also stops include cycles.
        if (!visited.add(build.buildRootDir.canonicalFile)) return
        // Configure the build while any of its projects has not been executed yet.
        if (build.isProjectsCreated) {
            if (build.projects.allProjects.any { !it.mutableModel.state.executed }) build.ensureProjectsConfigured()
        } else {
            build.ensureProjectsConfigured()
        }
        val gradle = build.mutableModel as GradleInternal
        // Settings scripts are logged through the root project's logger, which is the only reason
        // root is passed down the recursion.
        resolveBuildscript(gradle.settings.buildscript, "${build.identityPath} settings", root.logger)
        // Projects are visited in path order. applyToMutableState runs the work while holding the
        // project's state, which Gradle requires when resolving configurations that belong to the
        // project.
        gradle.rootProject.allprojects.sortedBy { it.path }.map { it as ProjectInternal }.forEach { project ->
            project.owner.applyToMutableState {
                resolveJvm(project)
                // Only projects whose stig source is PUBLISHED resolve this configuration. A
                // project without it is skipped silently.
                if (project.stigSource() == StigSource.PUBLISHED) {
                    project.configurations.findByName("stigNativeAnalyzerSources")?.also {
                        it.resolve()
                        project.logger.lifecycle("Verified native analyzer source package: ${project.path}:${it.name}")
                    }
                }
                resolveBuildscript(project.buildscript, project.identityPath.toString(), project.logger)
            }
        }
        // Included builds are visited in name order, sharing the same visited set.
        gradle.includedBuilds().map { it as IncludedBuildInternal }.sortedBy(IncludedBuildInternal::getName).forEach {
            resolveBuild(visited, root, it.target)
        }
    }
}
