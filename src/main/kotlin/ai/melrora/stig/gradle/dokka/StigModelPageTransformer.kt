package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.engine.codebrowser.CodeBrowserUrl
import ai.melrora.stig.engine.diagram.StigModelVisualCategory
import ai.melrora.stig.engine.docs.ModelReportIndex
import ai.melrora.stig.engine.docs.StigAsilBadge
import ai.melrora.stig.engine.docs.StigModelDocumentation
import ai.melrora.stig.engine.docs.StigModelLabels
import ai.melrora.stig.engine.docs.StigModelRelations
import ai.melrora.stig.engine.docs.renderReference
import ai.melrora.stig.engine.docs.renderReferenceList
import ai.melrora.stig.engine.docs.reverseLabel
import ai.melrora.stig.engine.scm.CodeBrowser
import ai.melrora.stig.gradle.support.StigIcon
import ai.melrora.stig.gradle.support.StigModelIconRegistry
import ai.melrora.stig.gradle.support.StigModelLinks
import ai.melrora.stig.gradle.support.StigSourceActions
import ai.melrora.stig.gradle.tasks.docs.stigRenderModuleQuickLinks
import ai.melrora.stig.metamodels.highway.ASIL
import ai.melrora.stig.metamodels.highway.CompiledModelLoader
import ai.melrora.stig.metamodels.highway.Context
import ai.melrora.stig.metamodels.highway.Element
import ai.melrora.stig.metamodels.highway.FailureEvaluation
import ai.melrora.stig.metamodels.highway.IssueReference
import ai.melrora.stig.metamodels.highway.MetamodelEntity
import ai.melrora.stig.metamodels.highway.ModelScope
import ai.melrora.stig.metamodels.highway.Multiplicity
import ai.melrora.stig.metamodels.highway.Relation
import ai.melrora.stig.metamodels.highway.Severity
import ai.melrora.stig.metamodels.highway.URLReference

import java.io.File
import java.net.URI
import java.nio.file.Path
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs

import org.jetbrains.dokka.base.resolvers.anchors.SymbolAnchorHint
import org.jetbrains.dokka.base.resolvers.local.DokkaLocationProvider
import org.jetbrains.dokka.links.Callable
import org.jetbrains.dokka.links.DRI
import org.jetbrains.dokka.model.DisplaySourceSet
import org.jetbrains.dokka.model.properties.ExtraProperty
import org.jetbrains.dokka.model.properties.PropertyContainer
import org.jetbrains.dokka.pages.CommentTable
import org.jetbrains.dokka.pages.ContentDRILink
import org.jetbrains.dokka.pages.ContentGroup
import org.jetbrains.dokka.pages.ContentHeader
import org.jetbrains.dokka.pages.ContentKind
import org.jetbrains.dokka.pages.ContentNode
import org.jetbrains.dokka.pages.ContentPage
import org.jetbrains.dokka.pages.ContentResolvedLink
import org.jetbrains.dokka.pages.ContentStyle
import org.jetbrains.dokka.pages.ContentTable
import org.jetbrains.dokka.pages.ContentText
import org.jetbrains.dokka.pages.DCI
import org.jetbrains.dokka.pages.HtmlContent
import org.jetbrains.dokka.pages.MemberPageNode
import org.jetbrains.dokka.pages.ModulePageNode
import org.jetbrains.dokka.pages.PackagePageNode
import org.jetbrains.dokka.pages.PageNode
import org.jetbrains.dokka.pages.RootPageNode
import org.jetbrains.dokka.pages.SimpleAttr
import org.jetbrains.dokka.pages.TextStyle
import org.jetbrains.dokka.pages.WithDocumentables
import org.jetbrains.dokka.transformers.pages.PageTransformer
import org.jetbrains.dokka.utilities.DokkaLogger

/**
 * Replaces the Dokka pages of compiled STIG model roots with generated model tree pages.
 */
internal class StigModelPageTransformer(
    private val configuration: StigDokkaConfiguration,
    private val logger: DokkaLogger,
) : PageTransformer {
    companion object {
        private const val STIG_MODEL_DRI_PACKAGE = "ai.melrora.stig.runtime.model"
        /**
         * Two or more line breaks, each optionally followed by spaces or tabs, separate
         * paragraphs. "a\n\nb" and "a\r\n  \r\nb" split in two, while a single newline stays
         * inside one paragraph.
         */
        private val PARAGRAPH_BREAK = Regex("""(?:\r?\n[ \t]*){2,}""")
    }
    private val reviewTargets = StigReviewTargets(configuration)
    /**
     * Assigned in addModelPages for each tree run. Reading it before that throws.
     */
    private lateinit var currentInput: RootPageNode
    private var entityModules: Map<MetamodelEntity, String> = emptyMap()
    private var reportIndex: ModelReportIndex? = null
    /**
     * Keyed by identity. It maps an entity to the Dokka type DRI it took over and is cleared at
     * the start of each model page run.
     */
    private val entityTypeAliases = IdentityHashMap<MetamodelEntity, DRI>()
    private var sourceLinkContexts: List<CodeBrowserUrl.Context> = emptyList()

    /** Scopes compiled-model metadata to this page-tree invocation. */
    override fun invoke(input: RootPageNode): RootPageNode =
        ModelScope.with(ModelScope()) {
            loadModel().use { loaded ->
                val navigation = StigNavigationMetadata.from(configuration, loaded)
                val withNavigation = input.transformPageNodeTree { page ->
                    if (page is ModulePageNode) {
                        page.modified(content = page.content.withNewExtras(page.content.extra + navigation))
                    } else page
                }
                // Quick links are added before model pages, and both work on the tree that already
                // carries the navigation extra.
                addModelPages(addModuleQuickLinks(withNavigation, loaded), loaded)
            }
        }

    private fun loadModel(): CompiledModelLoader.Result? {
        if (!configuration.enabled) return null
        val projectRoot = configuration.projectRoot.takeIf(String::isNotBlank)?.let(::File) ?: return null
        val elementDirectory =
            configuration.elementDirectory.takeIf(String::isNotBlank)?.let(::File) ?: return null
        // Returns null, and so produces no model pages, when the feature is off, either path is
        // blank, or no configured source root is an existing directory.
        if (configuration.sourceRoots.none { File(it).isDirectory }) return null
        // Loader failures abort the documentation build.
        return CompiledModelLoader().load(
            CompiledModelLoader.Request(
                classpathJars = configuration.modelClasspath.map(::File),
                outputClasspath = configuration.modelOutputClasspath.map(::File),
                projectRoot = projectRoot,
                elementDirectory = elementDirectory,
                discoverIncrementalOutputs = true,
                moduleDirectories = configuration.modelModuleDirectories.mapValues { File(it.value) },
            )
        ) { message, cause -> throw IllegalStateException("STIG executable model: $message", cause) }
    }

    private fun addModuleQuickLinks(input: RootPageNode, loaded: CompiledModelLoader.Result?): RootPageNode {
        // Model library builds never get module quick links.
        if (!configuration.moduleQuickLinksEnabled || configuration.modelLibrary) return input
        val viewpointPathPrefix = configuration.moduleViewpointPathPrefix
            .takeIf(String::isNotBlank)
            ?.let(DokkaLocationProvider.Companion::identifierToFilename)
            .orEmpty()
        // Context packages are recognised by their last package segment.
        val contextPackages = loaded?.elementRoots.orEmpty().asSequence()
            .filter { it is Element || it is Context }
            .mapNotNull { it.declaringClassName?.substringBeforeLast('.', "") }
            .filter { it == "context" || it.endsWith(".context") }
            .toSet()
        return input.transformPageNodeTree { page ->
            if (page !is ModulePageNode) return@transformPageNodeTree page
            val packageNames = page.childrenRecursively().filterIsInstance<PackagePageNode>().map { it.name }.toSet()
            val navigation = stigRenderModuleQuickLinks(
                page.name, configuration.modulePackagePrefix, configuration.moduleImagesPrefix, packageNames,
                viewpointPathPrefix, contextPackages.singleOrNull(),
            )
            // A module with nothing to link keeps its page untouched.
            if (navigation.isBlank()) return@transformPageNodeTree page
            page.modified(
                content = insertAfterPageTitle(
                    page.content,
                    listOf(
                        ContentText(
                            navigation,
                            page.content.dci,
                            page.content.sourceSets,
                            extra = extras(HtmlContent),
                        ),
                    ),
                ),
            )
        }
    }

    private fun addModelPages(input: RootPageNode, loaded: CompiledModelLoader.Result?): RootPageNode {
        // Without a loaded model or element roots the tree is returned unchanged.
        if (loaded == null || loaded.elementRoots.isEmpty()) return input
        // Must be assigned before any ModelPageBuilder is created, because sourceSetsForPackage
        // reads it during construction.
        currentInput = input
        entityModules = loaded.entityModules
        reportIndex = ModelReportIndex.from(loaded)
        val sourceRoots = configuration.sourceRoots.map(::File).filter(File::isDirectory)
        // Repositories with a blank root or an unparseable path are skipped. An unknown
        // codeBrowser name falls back to AUTO.
        sourceLinkContexts = configuration.repos.mapNotNull { repo ->
            repo.root.takeIf(String::isNotBlank)?.let { value ->
                runCatching { Path.of(value).toAbsolutePath().normalize() }.getOrNull()?.let { path ->
                    CodeBrowserUrl.Context(
                        root = path,
                        remoteUrl = repo.remoteUrl,
                        commit = repo.commit,
                        remotePath = repo.remotePath,
                        codeBrowser = runCatching { CodeBrowser.valueOf(repo.codeBrowser) }
                            .getOrDefault(CodeBrowser.AUTO),
                        editRef = repo.editRef.takeIf(String::isNotBlank),
                        openInIdeaOrigin = repo.ideaOrigin,
                    )
                }
            }
        }
        val sourceIndex = buildSourceIndex(sourceRoots)
        val rootsBySource = linkedMapOf<SourceFile, MutableList<MetamodelEntity>>()
        // Entities whose declaring class matches no indexed source file get no page.
        for (binding in loaded.topLevelEntities.asSequence().filter { it.belongsToElement }) {
            sourceIndex[binding.declaringClassName]?.let { source ->
                rootsBySource.getOrPut(source) { mutableListOf() }.add(binding.entity)
            }
        }
        for (container in loaded.rootContainers.filter { it.belongsToElement }) {
            sourceIndex[container.declaringClassName]?.let { source ->
                rootsBySource.getOrPut(source) { mutableListOf() }.add(container.entity)
            }
        }
        // No root maps to a source file, so there is nothing to replace.
        if (rootsBySource.isEmpty()) return input

        val allEntities = MetamodelEntity.allInstancesSnapshot()
        val incoming = StigModelRelations.incoming(allEntities)
        val declarations = input.childrenRecursively()
            .filterIsInstance<ContentPage>().toList()
        val availableDris = declarations.flatMap { it.dri }.toSet()
        val claimedTypes = mutableSetOf<DRI>()
        entityTypeAliases.clear()
        val replaced = linkedSetOf<DRI>()
        // Generated root pages are grouped by the package page that receives them.
        val pagesByPackage = linkedMapOf<String, MutableList<PageNode>>()
        // Roots are visited in source-path order so the first-come claim on a Dokka type DRI in
        // collect is the same on every build.
        for ((source, roots) in rootsBySource.entries.sortedBy { it.key.file.path }) {
            // One entity registered both as a top-level entity and as a root container would
            // otherwise get two pages. Identity is used so entities with custom equals are not
            // merged.
            for (root in roots.distinctByIdentity()) {
                val referenceName = root.referenceName ?: root.javaClass.simpleName
                val rootDri = DRI(
                    packageName = source.packageName,
                    callable = Callable(referenceName, params = emptyList(), isProperty = true),
                )
                val sourceDri = sourceDeclarationDri(root)
                val ownedDris = linkedSetOf<DRI>()
                // The visited set is per root, but claimedTypes spans all roots. A subtree shared
                // by two roots is walked twice and claims its types only once.
                val visited = Collections.newSetFromMap(IdentityHashMap<MetamodelEntity, Boolean>())

                // Collects the declaration and type DRIs of the whole entity tree below the root.
                fun collect(entity: MetamodelEntity) {
                    if (!visited.add(entity)) return
                    sourceDeclarationDri(entity)?.let(ownedDris::add)
                    // For a nested class a.b.Outer$Inner the package is a.b and the type name
                    // becomes Outer.Inner, matching Dokka's class name for the type.
                    val typeName = entity.javaClass.packageName.let { packageName ->
                        entity.javaClass.name.removePrefix("$packageName.").replace('$', '.')
                    }
                    val typeDri = DRI(entity.javaClass.packageName, typeName)
                    // A Dokka type page is claimed by at most one entity across all roots: the
                    // first one reached in this walk. Only types Dokka already documented can be
                    // claimed.
                    if (typeDri in availableDris && claimedTypes.add(typeDri)) {
                        ownedDris += typeDri
                        entityTypeAliases[entity] = typeDri
                    }
                    StigModelDocumentation.children(entity).forEach { child -> collect(child) }
                }

                collect(root)
                val originals = declarations.filter { page ->
                    page.dri.any { dri -> dri in ownedDris }
                }
                // Descendant pages of a replaced page, such as member pages under a replaced
                // class, are removed along with it.
                originals.forEach { page ->
                    replaced += page.dri
                    page.childrenRecursively()
                        .filterIsInstance<ContentPage>()
                        .forEach { child -> replaced += child.dri }
                }
                // The generated page answers to the synthetic root DRI, the source property DRI
                // and the claimed type DRI, so links to any of them land on it.
                val aliases = linkedSetOf(rootDri)
                sourceDri?.let(aliases::add)
                entityTypeAliases[root]?.let(aliases::add)
                val builder = ModelPageBuilder(source, incoming, rootDri)
                val packagePages = pagesByPackage.getOrPut(source.packageName) { mutableListOf() }
                val node = builder.buildPage(root)
                // Only the root's own declaration or type page contributes documentables. Pages
                // owned by descendants are replaced but add nothing here.
                val matchingOriginals = originals.filter { page ->
                    sourceDri?.let { it in page.dri } == true ||
                        entityTypeAliases[root]?.let { it in page.dri } == true
                }
                packagePages.add(
                    MemberPageNode(
                        name = referenceName,
                        content = node,
                        dri = aliases,
                        documentables = matchingOriginals
                            .filterIsInstance<WithDocumentables>()
                            .flatMap { it.documentables },
                        embeddedResources = originals.flatMap(ContentPage::embeddedResources).distinct(),
                    ),
                )
            }
        }
        val transformed = input.transformPageNodeTree { page ->
            if (page !is PackagePageNode) return@transformPageNodeTree page
            val additions = pagesByPackage[page.name].orEmpty()
            // Only packages that receive generated pages drop the replaced declaration and type
            // pages. Other packages are returned unchanged.
            if (additions.isEmpty()) page
            else page.modified(
                children = page.children.filterNot { child ->
                    child is ContentPage && child.dri.any { it in replaced }
                } + additions,
            )
        }
        val knownPackages = input.childrenRecursively()
            .filterIsInstance<PackagePageNode>()
            .map { it.name }
            .toSet()
        // Every package that received generated pages must exist in the Dokka tree. Otherwise
        // those pages would be dropped without notice, so the build fails and lists the missing
        // packages.
        require(pagesByPackage.keys.all(knownPackages::contains)) {
            "STIG model root packages are missing from Dokka: ${pagesByPackage.keys - knownPackages}"
        }
        logger.info("STIG executable model: created ${pagesByPackage.values.sumOf { it.size }} complete root tree page(s)")
        return transformed
    }

    private fun insertAfterPageTitle(
        content: ContentNode,
        additions: List<ContentNode>,
    ): ContentNode {
        // Inserts the additions after the first level-1 header found in the group tree.
        fun insert(node: ContentNode): Pair<ContentNode, Boolean> {
            if (node !is ContentGroup) return node to false
            // Only a level-1 header that is a direct child of a group counts as the page title.
            // The first group in depth-first order that has one receives the additions.
            val titleIndex = node.children.indexOfFirst { (it as? ContentHeader)?.level == 1 }
            if (titleIndex >= 0) {
                val children = node.children.toMutableList()
                children.addAll(titleIndex + 1, additions)
                return node.copy(children = children) to true
            }
            node.children.forEachIndexed { index, child ->
                val (updated, inserted) = insert(child)
                if (inserted) {
                    val children = node.children.toMutableList()
                    children[index] = updated
                    return node.copy(children = children) to true
                }
            }
            return node to false
        }

        val (updated, inserted) = insert(content)
        if (inserted) return updated
        // If no title is found, the additions go before the whole content in a new wrapping group.
        return ContentGroup(additions + content, content.dci, content.sourceSets, emptySet())
    }

    private fun buildSourceIndex(sourceRoots: List<File>): Map<String, SourceFile> = buildMap {
        sourceRoots.forEach { root ->
            root.walkTopDown()
                .filter { it.isFile && it.extension == "kt" }
                .forEach { file ->
                    // Declaring classes are matched by package and file name, including the file facade class.
                    val packageName = file.useLines { lines ->
                        lines.map(String::trim)
                            .firstOrNull { it.startsWith("package ") }
                            ?.removePrefix("package ")
                            ?.trim()
                    }.orEmpty()
                    // The canonical file makes a file reached through two source roots one
                    // SourceFile, so its roots group under one key.
                    val sourceFile = SourceFile(file.canonicalFile, packageName)
                    val declaringClass = if (packageName.isBlank()) file.nameWithoutExtension
                    else "$packageName.${file.nameWithoutExtension}"
                    put(declaringClass, sourceFile)
                    // Both keys point at the same file so top-level declarations resolve too.
                    // Example: Foo.kt with package a.b is stored under a.b.Foo and a.b.FooKt. A
                    // later file producing the same key replaces the earlier one.
                    put("${declaringClass}Kt", sourceFile)
                }
        }
    }
    private fun structuralChildren(entity: MetamodelEntity): List<Pair<String, MetamodelEntity>> =
        StigModelDocumentation.children(entity).map { child ->
            (child.referenceName ?: StigModelDocumentation.stableId(child)) to child
        }
    /**
     * Returns null when the entity has no reference name or declaring class, so callers fall back
     * to the synthetic entity DRI.
     */
    private fun sourceDeclarationDri(entity: MetamodelEntity): DRI? {
        val name = entity.referenceName ?: return null
        val declaringClass = entity.declaringClassName ?: return null
        val packageName = declaringClass.substringBeforeLast('.', "")
        // A declaring class whose simple name ends in Kt is treated as a file facade. Its
        // properties are top-level, so the DRI gets no class name. Example: a.b.ModelKt with
        // reference brake gives DRI(a.b, null, brake), while a.b.Outer$Inner gives class name
        // Outer.Inner.
        val isFileFacade = declaringClass.substringAfterLast('.').let {
            it.endsWith("Kt")
        }
        val classNames = if (isFileFacade) null else
            declaringClass.removePrefix("$packageName.").replace('$', '.')
        return DRI(packageName, classNames, Callable(name, params = emptyList(), isProperty = true))
    }
    /**
     * Walks up superclasses past anonymous objects, so object : Foo() {} is shown as Foo.
     * MetamodelEntity is the last resort.
     */
    private fun entityClassName(entity: MetamodelEntity): String =
        generateSequence<Class<*>>(entity.javaClass) { it.superclass }
            .firstOrNull { it.simpleName.isNotBlank() && !it.isAnonymousClass }
            ?.simpleName
            ?: MetamodelEntity::class.java.simpleName

    /**
     * Synthetic DRI in a fixed package, keyed by the stable id, used when an entity has no source
     * declaration.
     */
    private fun entityDri(entity: MetamodelEntity): DRI = DRI(STIG_MODEL_DRI_PACKAGE, StigModelDocumentation.stableId(entity))

    private fun canonicalAnchor(id: String) = StigModelLinks.anchor(id)

    /**
     * A per-module mode overrides the global one. Entities with no recorded module use the global
     * mode.
     */
    private fun documentationMode(entity: MetamodelEntity): String =
        configuration.modelDocumentationModes[entityModules[entity]] ?: configuration.modelDocumentationMode

    /** Applies the module-specific documentation limit to text embedded directly in generated model HTML. */
    private fun boundedText(value: String, entity: MetamodelEntity? = null): String {
        // Identifier-only modules expose no free text.
        if (entity != null && documentationMode(entity) == "IDENTIFIERS") return ""
        val limit = configuration.modelDocumentationTextLimits[entityModules[entity]]
            ?: configuration.modelDocumentationMaxTextLength
        return limitModelDocumentationText(value, limit)
    }

    /** Renders a scalar field value as display text. */
    private fun displayScalar(fieldName: String, value: Any?, entity: MetamodelEntity? = null): String =
        when {
            value is Severity -> displayScalar(fieldName, value.value)
            // Integral severities print without a fraction, so 3.0 becomes "3". The abs check
            // rejects NaN and infinities, and those fall through to toString.
            fieldName == "severity" && value is Number &&
                abs(value.toDouble()) <= Double.MAX_VALUE &&
                value.toDouble() == value.toLong().toDouble() -> value.toLong().toString()
            // Paths use forward slashes on every platform.
            value is File -> value.invariantSeparatorsPath
            // Identifier fields are never shortened.
            value is String && fieldName !in setOf("id", "name", "referenceName") ->
                boundedText(value, entity)
            else -> value.toString()
        }

    /**
     * & is replaced first so the entities added after it are not escaped twice. Single quotes are
     * left as they are, so results belong only in double-quoted attributes.
     */
    private fun escapeHtmlAttribute(value: String): String =
        value.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

    private fun extras(vararg values: ExtraProperty<in ContentNode>): PropertyContainer<ContentNode> =
        PropertyContainer.empty<ContentNode>().addAll(values.toList())

    /**
     * Pre-order and lazy: each child is yielded before its own descendants.
     */
    private fun PageNode.childrenRecursively(): Sequence<PageNode> = sequence {
        children.forEach { child ->
            yield(child)
            yieldAll(child.childrenRecursively())
        }
    }

    /**
     * Keeps the first occurrence of each instance in order, ignoring equals.
     */
    private fun <T> Iterable<T>.distinctByIdentity(): List<T> {
        val seen = IdentityHashMap<T, Boolean>()
        return filter { seen.put(it, true) == null }
    }

    /**
     * One builder per generated page. Its seen map decides which occurrence of an entity gets the
     * full rendering.
     */
    private inner class ModelPageBuilder(
        private val source: SourceFile,
        private val incoming: IdentityHashMap<MetamodelEntity, Map<Relation<*, *>, List<MetamodelEntity>>>,
        private val pageDri: DRI,
    ) {
        private val dci = DCI(setOf(pageDri), ContentKind.Main)
        /**
         * Empty when the package page is absent. The require after the transform rejects that case
         * anyway.
         */
        private val sourceSets = sourceSetsForPackage(source.packageName)
        private val seen = IdentityHashMap<MetamodelEntity, Boolean>()
        private val locations = KotlinSourceLocationIndex.from(source.file)
        fun buildPage(root: MetamodelEntity): ContentNode {
            val roots = listOf(root)
            // The compact layout is chosen by the global mode. Per-module limits still apply to
            // the text inside it.
            if (configuration.modelDocumentationMode != "FULL") {
                val name = root.referenceName ?: root.javaClass.simpleName
                return group(
                    listOf(
                        header(1, listOf(text(name)), pageDri),
                        compactDefinitions(roots),
                    ),
                )
            }
            return attributedGroup(
                mapOf("class" to "stig-model-section", "data-stig-model-section" to ""),
                listOf(
                    attributedGroup(
                        mapOf("class" to "stig-model-section-toolbar"),
                        listOf(html(
                            """<div class="stig-model-tree-controls" aria-label="Model tree controls">""" +
                                """<div class="stig-tabulator-button-group" role="group" aria-label="Model tree">""" +
                                """<button type="button" class="stig-tabulator-button" data-stig-model-expand """ +
                                """title="Expand all"><svg class="stig-icon" width="1em" height="1em" """ +
                                """aria-hidden="true"><use href="#stig-icons-expand-all"/></svg>Expand all</button>""" +
                                """<button type="button" class="stig-tabulator-button" data-stig-model-collapse """ +
                                """title="Collapse all"><svg class="stig-icon" width="1em" height="1em" """ +
                                """aria-hidden="true"><use href="#stig-icons-collapse-all"/></svg>Collapse all</button>""" +
                                "</div></div>",
                        )),
                    ),
                    attributedGroup(
                        mapOf("class" to "stig-model-tree", "data-stig-model-tree" to ""),
                        roots.map { root ->
                            val authors = StigModelDocumentation.fields(root)
                                .firstOrNull { it.name == "authors" }
                                ?.let { StigModelDocumentation.readField(it, root) as? List<*> }
                                .orEmpty()
                                .filterIsInstance<String>()
                            // A root whose id getter throws still renders, without a work product
                            // id.
                            val workProductId = runCatching { root.id }.getOrNull()
                            entityNode(root, depth = 0, workProductId = workProductId, authors = authors)
                        },
                    ),
                ),
            )
        }
        private fun compactDefinitions(roots: List<MetamodelEntity>): ContentNode {
            val entries = mutableListOf<ContentNode>()

            // Appends one compact entry per entity and recurses into its structural children.
            fun append(entity: MetamodelEntity) {
                // Shares the seen map with entityNode, so each entity gets exactly one compact
                // entry per page even when reachable along several paths.
                if (seen.put(entity, true) != null) return
                val id = StigModelDocumentation.stableId(entity)
                val declaration = sourceDeclarationDri(entity)
                val label = if (declaration == null) monospace(id) else driLink(
                    declaration,
                    id,
                )
                val content = mutableListOf<ContentNode>(label)
                entity.issues.distinct().forEach { content.add(text(" ")); content.add(issueLink(it)) }
                entity.sources.distinct().forEach { content += text(" "); content += referenceLink(it, false) }
                // The name is shown only when it adds something beyond the id.
                entity.name?.takeIf(String::isNotBlank)?.takeIf { it != id }?.let {
                    content += text(" — $it")
                }
                if (configuration.modelDocumentationMode != "IDENTIFIERS") {
                    val description = boundedText(entity.description.orEmpty(), entity)
                    if (description.isNotBlank()) {
                        content += html("<br>")
                        content += text(description)
                    }
                    // Only scalar fields appear here. id, name and description are already shown
                    // above.
                    StigModelDocumentation.fields(entity)
                        .filterNot(StigModelDocumentation::isInternal)
                        .filterNot { it.name in setOf("id", "name", "description") }
                        .forEach { field ->
                            when (val value = StigModelDocumentation.readField(field, entity)) {
                                is String, is Number, is Severity, is ASIL, is Boolean, is Enum<*> -> {
                                    val rendered = boundedText(value.toString(), entity)
                                    if (rendered.isNotBlank()) {
                                        content += html("<br>")
                                        content += text("${field.name}: $rendered")
                                    }
                                }
                                else -> Unit
                            }
                        }
                }
                val incomingRows = incomingAttributeRows(entity)
                if (incomingRows.isNotEmpty()) content += attributesTable(incomingRows)
                val dri = this@StigModelPageTransformer.entityDri(entity)
                val entry = attributedGroup(
                    mapOf(
                        "class" to "stig-model-compact-entry",
                        "id" to canonicalAnchor(id),
                        "data-stig-model-compact-entry" to "",
                        "data-stig-model-id" to id,
                    ),
                    content,
                    dri,
                ).let { node ->
                    node.copy(
                        dci = DCI(setOfNotNull(dri, declaration, entityTypeAliases[entity]), ContentKind.Main),
                        extra = node.extra.addAll(listOf(SymbolAnchorHint(id, ContentKind.Main))),
                    )
                }
                entries += entry
                // Children follow their parent, giving a flat pre-order list.
                structuralChildren(entity).forEach { (_, child) -> append(child) }
            }

            roots.forEach { append(it) }
            return attributedGroup(
                mapOf(
                    "class" to "stig-model-compact",
                    "data-stig-model-compact" to configuration.modelDocumentationMode,
                ),
                listOf(header(2, listOf(text(source.file.nameWithoutExtension)))) + entries,
            )
        }
        private fun entityNode(
            entity: MetamodelEntity,
            depth: Int,
            workProductId: String?,
            authors: List<String>,
        ): ContentNode {
            // An entity already rendered on this page becomes a reference-only line. This stops
            // recursion on cyclic or shared children and keeps each canonical anchor unique.
            if (seen.put(entity, true) != null) {
                return attributedGroup(
                    mapOf("class" to "stig-model-reference-only"),
                    listOf(text("↪ "), entityReference(entity)),
                )
            }
            val id = StigModelDocumentation.stableId(entity)
            val dri = this@StigModelPageTransformer.entityDri(entity)
            val children = structuralChildren(entity)
            val icon = StigModelIconRegistry.iconFor(entity)
            // Depth 0 gives h1 and depth 7 still gives h6.
            val headingLevel = (depth + 1).coerceAtMost(6) // HTML headings stop at h6.
            val declaration = entityDeclaration(entity)
            // An empty value name targets the entity itself rather than one of its attributes.
            val review = reviewTargets.attributes(
                entity,
                valueName = "",
                workProductId = workProductId,
                authors = authors,
                sourceFile = source.file,
                line = declaration?.line,
            )
            val summary = attributedGroup(
                mapOf("class" to "stig-model-node-summary", "data-stig-model-summary" to ""),
                listOf(
                    header(
                        headingLevel,
                        entityHeadingChildren(entity, dri, icon, includeSource = true) +
                            listOfNotNull(
                                review["id"]?.let { anchorId ->
                                    html(
                                        """<span id="${escapeHtmlAttribute(anchorId)}" class="stig-review-anchor" """ +
                                            "aria-hidden=\"true\"></span>",
                                    )
                                },
                                reviewButton(review),
                            ),
                        dri,
                    ),
                ),
            )
            // This group carries all DRIs of the entity so Dokka resolves links and anchors to the
            // summary.
            val anchor = ContentGroup(
                children = listOf(summary),
                dci = DCI(setOfNotNull(dri, sourceDeclarationDri(entity), entityTypeAliases[entity]), ContentKind.Main),
                sourceSets = sourceSets,
                style = emptySet(),
                extra = extras(SymbolAnchorHint(id, ContentKind.Main)),
            )
            val attributes = entityAttributeRows(entity, workProductId, authors) +
                incomingAttributeRows(entity)
            val body = attributedGroup(
                mapOf("class" to "stig-model-node-body", "data-stig-model-body" to ""),
                buildList {
                    if (attributes.isNotEmpty()) add(attributesTable(attributes))
                    if (children.isNotEmpty()) add(directChildrenSource(children.map { it.second }))
                    addAll(children.map { (_, child) -> entityNode(child, depth + 1, workProductId, authors) })
                },
            )
            val node = attributedGroup(
                mapOf(
                    "class" to "stig-model-node",
                    "id" to canonicalAnchor(id),
                    "data-stig-model-node" to "",
                    "data-stig-model-id" to id,
                    "data-stig-model-depth" to depth.toString(),
                    "data-stig-model-icon" to icon.semanticName,
                    "data-stig-model-type" to StigModelDocumentation.typeName(entity),
                    "data-stig-model-name" to (entity.name ?: ""),
                    "data-stig-model-description" to boundedText(entity.description.orEmpty(), entity),
                    "data-stig-model-asil" to (entity.asil?.name ?: ""),
                    "style" to "--stig-model-node-color:${icon.cssColor ?: StigModelVisualCategory.OTHER.cssColor}",
                ),
                listOf(anchor, body),
                dri,
            )
            // A non-empty review map must contain "id", or getValue throws. The id becomes
            // data-review-anchor and the remaining keys are copied onto the node as attributes.
            return if (review.isEmpty()) node else {
                node.copy(
                    extra = node.extra.addAll(
                        review
                            .filterKeys { it != "id" }
                            .map { (name, value) -> SimpleAttr(name, value) } +
                            SimpleAttr("data-review-anchor", review.getValue("id")),
                    ),
                )
            }
        }

        private fun incomingAttributeRows(entity: MetamodelEntity): List<AttributeRow> =
            (incoming[entity] ?: emptyMap())
                .entries
                .sortedBy { it.key.reverseName }
                .map { (relation, sources) ->
                    AttributeRow(
                        name = relation.reverseName,
                        value = referenceList(sources.distinctByIdentity()),
                        sourceLine = null,
                        label = relation.reverseLabel,
                        relation = relation,
                        ownerId = StigModelDocumentation.stableId(entity),
                        reverse = true,
                    )
                }
        private fun entityAttributeRows(
            entity: MetamodelEntity,
            workProductId: String? = null,
            authors: List<String> = emptyList(),
        ): List<AttributeRow> = StigModelDocumentation.attributes(entity).mapNotNull { attribute ->
            val value = when (attribute.name) {
                "id" -> listOf(monospace(attribute.value.toString()))
                else -> valueNodes(attribute.name, attribute.value, entity)
            }
            // Attributes whose value renders to no nodes get no row.
            if (value.isEmpty()) null else {
                // The review target falls back to the entity declaration when the property has no own line.
                val line = attributeSourceLine(entity, attribute.name)
                    ?: entityDeclaration(entity)?.line
                val relation = StigModelRelations.forProperty(entity, attribute.name)
                val ownerId = StigModelDocumentation.stableId(entity)
                val review = reviewTargets.attributes(
                    entity,
                    attribute.name,
                    workProductId,
                    authors,
                    source.file,
                    line,
                )
                AttributeRow(
                    name = attribute.name,
                    value = value,
                    sourceLine = if (attribute.name == "id")
                        entityDeclaration(entity)?.line
                    else attributeSourceLine(entity, attribute.name),
                    label = attribute.label,
                    review = review,
                    relation = relation,
                    ownerId = ownerId,
                    reverse = false,
                )
            }
        }
        private fun valueNodes(fieldName: String, value: Any?, entity: MetamodelEntity? = null): List<ContentNode> =
            when (value) {
                is IssueReference -> listOf(issueLink(value))
                is URLReference -> listOf(referenceLink(value, fieldName == "issues"))
                is MetamodelEntity -> listOf(entityReference(value))
                is Collection<*> -> if (value.isNotEmpty() && value.all { it is MetamodelEntity }) {
                    referenceList(value.filterIsInstance<MetamodelEntity>())
                } else {
                    // Null items are dropped but still counted, so [a, null] shows "2 items" with
                    // one entry.
                    verticalList(value.mapNotNull { item ->
                        when (item) {
                            null -> null
                            is MetamodelEntity -> entityReference(item)
                            is IssueReference -> issueLink(item)
                            is URLReference -> referenceLink(item, fieldName == "issues")
                            else -> text(displayScalar(fieldName, item, entity))
                        }
                    }, value.size)
                }
                is Array<*> -> valueNodes(fieldName, value.toList(), entity)
                is ASIL -> listOf(html(StigAsilBadge.toHtml(value)))
                is Multiplicity, is FailureEvaluation -> listOf(html(StigModelStatusBadge.toHtml(value)))
                is Severity -> listOf(html(StigSeverityBadge.toHtml(value)))
                is Boolean -> listOf(
                    html(
                        """<span class="stig-model-boolean" aria-label="$value">""" +
                            (if (value) StigIcon.BOOLEAN_TRUE.toHtml() else StigIcon.BOOLEAN_FALSE.toHtml()) +
                            "<span>$value</span></span>",
                    ),
                )
                is Number, is Enum<*> -> listOf(monospace(displayScalar(fieldName, value)))
                is CharSequence -> proseNodes(displayScalar(fieldName, value.toString(), entity))
                else -> listOf(text(displayScalar(fieldName, value)))
            }

        private fun proseNodes(value: String): List<ContentNode> {
            val paragraphs = value.split(PARAGRAPH_BREAK)
            // Text without a paragraph break stays a single node with its spacing intact.
            // Otherwise blank blocks are dropped and each block is trimmed.
            return if (paragraphs.size == 1) listOf(text(value))
            else paragraphs.filter { it.isNotBlank() }.map { paragraph ->
                // One paragraph-styled group per blank-line separated block.
                ContentGroup(
                    listOf(text(paragraph.trim())),
                    dci,
                    sourceSets,
                    setOf(TextStyle.Paragraph),
                )
            }
        }

        private fun issueLink(issue: IssueReference): ContentNode {
            // A null rule list means every rule applies. Each listed rule must have a simple name,
            // or requireNotNull stops the build.
            val rules = issue.rules?.joinToString(prefix = " — rules: ", separator = ", ") {
                requireNotNull(it.simpleName)
            } ?: " — all rules"
            return ContentGroup(listOf(referenceLink(issue.reference, true), text(rules)), dci, sourceSets, emptySet())
        }

        private fun referenceLink(reference: URLReference, issue: Boolean): ContentNode {
            val uri = runCatching { URI(reference.url) }.getOrNull()
            val jiraIssue = issue && uri != null &&
                uri.scheme.orEmpty().lowercase() in setOf("http", "https") &&
                uri.path.orEmpty().matches(Regex(".*/browse/[A-Z][A-Z0-9_]*-[1-9][0-9]*/?"))
            val jiraAttribute = if (jiraIssue) {
                // Only Jira-style browse URLs carry the issue attribute.
                """ data-stig-issue="${escapeHtmlAttribute(reference.url)}""""
            } else ""
            return html(
                """<span class="not-annotatable"$jiraAttribute>""" +
                    """<a href="${escapeHtmlAttribute(reference.url)}" target="_blank" rel="noopener noreferrer">""" +
                    "${escapeHtmlAttribute(reference.displayName)}</a></span>",
            )
        }

        fun entityReference(entity: MetamodelEntity): ContentNode {
            val id = StigModelDocumentation.stableId(entity)
            val name = entity.name?.takeIf(String::isNotBlank)
            // Prefers the source declaration as link target so the link lands on the generated
            // page.
            val declarationDri = sourceDeclarationDri(entity) ?: this@StigModelPageTransformer.entityDri(entity)
            val icon = StigModelIconRegistry.iconFor(entity)
            return renderReference(
                entity = entity,
                renderAsil = { asil -> html(StigAsilBadge.toHtml(asil)) },
                renderLink = { label ->
                    attributedGroup(
                        mapOf("class" to "stig-model-reference-link", "title" to id),
                        listOf(referenceLink(entity, declarationDri, label)),
                    )
                },
                renderName = { label -> attributedGroup(mapOf("class" to "stig-model-reference-name"), listOf(text(label))) },
                renderPrimaryGroup = { children ->
                    attributedGroup(mapOf("class" to "stig-model-reference-primary"), children)
                },
                renderGroup = { children ->
                    attributedGroup(
                        mapOf(
                            "class" to "stig-model-reference",
                            "data-stig-model-reference" to "",
                            "data-stig-model-reference-id" to id,
                            "data-stig-model-reference-mode" to documentationMode(entity),
                            "data-stig-model-reference-name" to name.orEmpty(),
                            "data-stig-model-reference-description" to
                                boundedText(entity.description.orEmpty(), entity),
                            "data-stig-model-reference-asil" to (entity.asil?.name ?: ""),
                            "data-stig-model-reference-type" to StigModelDocumentation.typeName(entity),
                            "data-stig-model-reference-icon" to icon.semanticName,
                            "data-stig-model-reference-sprite" to icon.spriteId,
                            "data-stig-model-reference-color" to
                                (icon.cssColor ?: StigModelVisualCategory.OTHER.cssColor),
                        ),
                        children,
                    )
                },
            )
        }

        private fun text(value: String): ContentText = ContentText(value, dci, sourceSets)

        private fun monospace(value: String): ContentText =
            ContentText(value, dci, sourceSets, setOf(TextStyle.Monospace))

        private fun html(value: String): ContentText =
            ContentText(value, dci, sourceSets, extra = extras(HtmlContent))

        private fun header(level: Int, children: List<ContentNode>, entityDri: DRI = pageDri): ContentHeader =
            ContentHeader(children, level, DCI(setOf(entityDri), ContentKind.Main), sourceSets, emptySet())

        private fun group(children: List<ContentNode>): ContentGroup =
            ContentGroup(children, dci, sourceSets, emptySet())

        private fun cell(children: List<ContentNode>): ContentGroup = group(children)

        /**
         * Renders attribute rows as a table; the actions column appears only when a row has source actions or
         * review metadata.
         */
        private fun attributesTable(rows: List<AttributeRow>): ContentNode {
            // Every row gets the actions cell once any row needs it, so all rows keep the same
            // column count as the header.
            val actions = rows.associateWith { row -> row.sourceLine?.let { sourceActions(it) } }
            val showActions = actions.values.any { it != null } || rows.any { it.review.isNotEmpty() }
            return attributedGroup(
                mapOf("class" to "stig-model-attributes"),
                listOf(
                    ContentTable(
                        header = listOf(
                            group(
                                buildList {
                                    add(cell(listOf(text("Attribute"))))
                                    add(cell(listOf(text("Value"))))
                                    if (showActions) add(cell(emptyList()))
                                },
                            ),
                        ),
                        children = rows.map { row ->
                            val review = row.review
                            // Relation attributes identify the property, its direction and the owning entity.
                            val relationAttributes = row.relation?.let { relation ->
                                mapOf(
                                    "data-stig-model-relation" to relation.id,
                                    "data-stig-model-relation-direction" to
                                        if (row.reverse) "reverse" else "forward",
                                    "data-stig-model-relation-owner" to requireNotNull(row.ownerId),
                                )
                            }.orEmpty()
                            // On a key clash the relation attributes win over review metadata.
                            val valueAttributes = review + relationAttributes
                            group(
                                buildList {
                                    add(cell(listOf(text(row.label))))
                                    add(
                                        cell(
                                            if (valueAttributes.isEmpty()) row.value
                                            else listOf(attributedGroup(valueAttributes, row.value)),
                                        ),
                                    )
                                    if (showActions) {
                                        add(cell(listOfNotNull(actions[row], reviewButton(row.review))))
                                    }
                                },
                            )
                        },
                        dci = dci,
                        sourceSets = sourceSets,
                        style = setOf(CommentTable),
                    ),
                ),
            )
        }

        private fun reviewButton(metadata: Map<String, String>): ContentNode? {
            val anchorId = metadata["id"] ?: return null
            val anchor = escapeHtmlAttribute(anchorId)
            // A missing reference leaves the label as "Review ".
            val label = (metadata["data-review-reference"] ?: "").let(::escapeHtmlAttribute)
            return html(
                """<button type="button" class="stig-review-button not-annotatable" """ +
                    """data-review-for="$anchor" aria-label="Review $label">Review</button>""",
            )
        }

        private fun sourceActions(line: Int): ContentNode? {
            // Generated sources get neither view nor edit links.
            val generated = configuration.generatedSourceRoots.any { root ->
                source.file.toPath().toAbsolutePath().normalize().startsWith(File(root).toPath().toAbsolutePath().normalize())
            }
            val actions = StigSourceActions.resolve(
                absoluteFile = source.file.absolutePath,
                relativePath = null,
                fileLine = line,
                contexts = sourceLinkContexts,
                settings = StigSourceActions.Settings(
                    view = configuration.viewSourceLinks && !generated,
                    edit = configuration.editSourceLinks && !generated,
                    idea = configuration.ideaSourceLinks,
                ),
            )
            // An empty result yields no node, so the cell stays empty.
            return StigSourceActions.toHtml(actions).takeIf(String::isNotBlank)?.let(::html)
        }

        /**
         * The property named by the reference name is tried first, then the type by simple class
         * name.
         */
        private fun entityDeclaration(entity: MetamodelEntity) =
            entity.referenceName?.let(locations::property)
                ?: locations.type(entity.javaClass.simpleName)

        private fun attributeSourceLine(entity: MetamodelEntity, fieldName: String): Int? =
            entity.referenceName?.let(locations::property)?.attributeLines?.get(fieldName)
                ?: locations.type(entity.javaClass.simpleName)?.attributeLines?.get(fieldName)

        private fun sourceSetsForPackage(packageName: String): Set<DisplaySourceSet> =
            currentInput.childrenRecursively()
                .filterIsInstance<PackagePageNode>()
                .firstOrNull { it.name == packageName }
                ?.content
                ?.sourceSets
                .orEmpty()

        private fun entityHeadingChildren(
            entity: MetamodelEntity,
            referenceDri: DRI,
            icon: StigIcon,
            includeSource: Boolean,
        ): List<ContentNode> {
            val id = StigModelDocumentation.stableId(entity)
            return buildList {
                add(attributedGroup(
                    mapOf("class" to "stig-model-node-type"),
                    listOf(
                        html("""<span class="stig-model-node-icon">${icon.toHtml()}</span>"""),
                        text(StigModelDocumentation.typeName(entity)),
                    ),
                ))
                entity.referenceName?.let { reference ->
                    add(attributedGroup(
                        mapOf("class" to "stig-model-node-reference", "title" to id),
                        listOf(driLink(referenceDri, reference)),
                    ))
                    add(text(":"))
                }
                add(attributedGroup(
                    mapOf("class" to "stig-model-node-implementation-type"),
                    listOf(text(entityClassName(entity))),
                ))
                if (includeSource) {
                    entityDeclaration(entity)?.let { declaration ->
                        sourceActions(declaration.line)?.let { add(it) }
                    }
                }
                entity.asil?.let { add(html(StigAsilBadge.toHtml(it))) }
            }
        }
        private fun directChildrenSource(children: List<MetamodelEntity>): ContentNode =
            // Hidden list of the direct children, kept apart from the attribute table.
            attributedGroup(
                mapOf("class" to "stig-model-direct-children-source", "aria-hidden" to "true"),
                buildList {
                    add(attributedGroup(
                        mapOf("class" to "stig-model-direct-children-label"),
                        listOf(text("Direct children")),
                    ))
                    addAll(referenceList(children))
                },
            )
        private fun referenceList(entities: List<MetamodelEntity>): List<ContentNode> {
            return renderReferenceList(entities, ::entityReference, ::verticalList)
        }

        /**
         * The count is passed separately because it can differ from the number of nodes, as when
         * nulls were dropped.
         */
        fun verticalList(nodes: List<ContentNode>, count: Int): List<ContentNode> {
            val items = buildList {
                add(attributedGroup(
                    mapOf(
                        "class" to "stig-model-value-list-count",
                        "aria-label" to "Count: $count",
                    ),
                    listOf(text("$count ${if (count == 1) "item" else "items"}")),
                ))
                nodes.forEach { node ->
                    add(attributedGroup(
                        mapOf("class" to "stig-model-value-list-item"),
                        listOf(node),
                    ))
                }
            }
            return listOf(
                attributedGroup(
                    mapOf("class" to "stig-model-value-list", "data-stig-model-count" to count.toString()),
                    items,
                ),
            )
        }

        private fun attributedGroup(
            attributes: Map<String, String>,
            children: List<ContentNode>,
            entityDri: DRI = pageDri,
        ): ContentGroup = ContentGroup(
            children, DCI(setOf(entityDri), ContentKind.Main), sourceSets,
            setOf(ContentStyle.WithExtraAttributes),
            extras(*attributes.map { SimpleAttr(it.key, it.value) }.toTypedArray()),
        )

        private fun driLink(address: DRI, label: String): ContentDRILink = ContentDRILink(
            listOf(text(label)), address, DCI(setOf(address), ContentKind.Main),
            sourceSets, emptySet(), PropertyContainer.empty(),
        )

        private fun referenceLink(entity: MetamodelEntity, declaration: DRI, label: String): ContentNode {
            val targetModule = entityModules[entity]
            // References within the review module, or to entities with no recorded module, use
            // ordinary DRI links.
            if (targetModule != null && targetModule != configuration.reviewModuleId) {
                // Viewpoint builds keep references to other modules as plain text.
                if (configuration.moduleViewpointPathPrefix.isNotBlank()) return text(label)
                // Otherwise link relatively to the root page of the other module recorded in the report index.
                val location = reportIndex?.locations?.get(StigModelDocumentation.stableId(entity))
                    ?: return driLink(declaration, label)
                val sourcePage = File(configuration.reviewModuleId.removePrefix(":").replace(':', '/'))
                    .resolve(source.packageName)
                    .toPath()
                val targetPage = File(targetModule.removePrefix(":").replace(':', '/'))
                    .resolve(location.packageName)
                    .resolve("${DokkaLocationProvider.identifierToFilename(location.rootName)}.html")
                    .toPath()
                val href = sourcePage.relativize(targetPage).toString().replace(File.separatorChar, '/')
                return ContentResolvedLink(
                    listOf(text(label)),
                    URI(null, null, href, canonicalAnchor(StigModelDocumentation.stableId(entity))).toASCIIString(),
                    dci,
                    sourceSets,
                    emptySet(),
                    PropertyContainer.empty(),
                )
            }
            return driLink(declaration, label)
        }
    }

    /**
     * Data class equality groups roots by canonical file and package.
     */
    private data class SourceFile(
        val file: File,
        val packageName: String,
    )
    private data class AttributeRow(
        val name: String,
        val value: List<ContentNode>,
        val sourceLine: Int?,
        val label: String = StigModelLabels.attribute(name),
        val review: Map<String, String> = emptyMap(),
        val relation: Relation<*, *>? = null,
        val ownerId: String? = null,
        val reverse: Boolean = false,
    )
}
