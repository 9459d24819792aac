/*
 * Builds one project navigation tree from per-module navigation fragments and writes it to
 * navigation.html in the output directory. Each fragment's module item is filed under a group
 * named by its element group, then under nested folder groups taken from its colon-separated
 * project path. Child items of a module are moved into their own files under navigation/ and
 * marked for lazy loading. Groups then render recursively, sorted by name without regard to case.
 */
package ai.melrora.stig.gradle.dokka

import ai.melrora.stig.gradle.support.StigIcon
import java.io.File
import org.jsoup.nodes.Element

internal object StigNavigationAssets {
	fun write(
		output: File,
		fragments: Map<String, Element>,
	) {
		val tree = Element("wa-tree")
			.attr("class", "stig-navigation wa-theme-shoelace wa-palette-shoelace wa-brand-blue wa-neutral-gray")
			.attr("aria-label", "Project navigation")
			.attr("selection", "leaf")
		val directory = output.resolve("navigation").apply { mkdirs() }
		val groups = linkedMapOf<String, Group>()

		fragments.forEach { (path, document) ->
			document.select("a[href]").forEach { it.attr("href", "$path/${it.attr("href")}") }

			val module = document.selectFirst("wa-tree-item[data-stig-navigation-module]")
				?: throw IllegalArgumentException("Missing STIG navigation module in $path.")
			val groupName = module.attr("data-stig-element-group")
			val level = module.attr("data-stig-element-level").toIntOrNull()
				?: throw IllegalArgumentException("Missing element level in navigation for $path.")
			// ":lib:core:api" splits into [lib, core, api], and the blank segment from the leading
			// colon is dropped.
			val identity = module.attr("data-stig-project-path").split(':').filter { it.isNotBlank() }
			require(identity.isNotEmpty() && groupName.isNotBlank()) { "Missing module identity in navigation for $path." }

			var group = groups.getOrPut(groupName) {
				Group(groupName, groupName, level, stigNavigationGroupIcon(groupName))
			}
			// Every fragment in a group must report the same level, because top-level groups are
			// sorted by level.
			require(group.level == level) {
				"Element group '$groupName' has inconsistent levels: ${group.level} and $level."
			}
			// Drop a leading path segment that repeats the group name
			val relative = if (identity.size > 1 && identity.first().equals(groupName, ignoreCase = true)) {
				identity.drop(1)
			} else {
				identity
			}
			// Every segment except the last becomes a nested folder group, and the last names the
			// module. With group "lib" and identity [lib, core, api], relative is [core, api],
			// giving folder "core" that holds module "api".
			relative.dropLast(1).forEach { folder ->
				val folderIdentity = "${group.identity}/$folder"
				group = group.groups.getOrPut(folder) { Group(folder, folderIdentity, level) }
			}

			// Move the module's child items into a separate file that is loaded lazily
			val children = module.children().filter { it.normalName() == "wa-tree-item" }
			if (children.isNotEmpty()) {
				// The name depends only on the path and module id, so each run writes the same
				// file again for the same module.
				val fileName = "${sha256("$path${module.id()}")}.html"
				children.forEach { child ->
					child.select("a[href]").forEach { it.attr("href", "../${it.attr("href")}") }
					child.select("svg.stig-navigation-icon use[href]").forEach { it.attr("href", "../${it.attr("href")}") }
				}
				directory.resolve(fileName).writeText(children.joinToString(separator = "") { it.outerHtml() })
				children.forEach(Element::remove)
				module.attr("data-stig-navigation-src", "navigation/$fileName").attr("lazy", "")
			}
			group.modules += relative.last() to module
		}

		groups.values
			.sortedWith(compareBy<Group> { it.level }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }.thenBy { it.name })
			.forEach { tree.appendChild(it.render()) }
		output.resolve("navigation.html").writeText(tree.outerHtml())
	}

	private class Group(
		val name: String,
		val identity: String,
		val level: Int,
		val icon: StigIcon? = null,
	) {
		val groups = linkedMapOf<String, Group>()
		val modules = mutableListOf<Pair<String, Element>>()

		fun render(): Element {
			val item = Element("wa-tree-item")
				.attr("id", "stig-nav-group-${sha256(identity)}")
				.attr("data-stig-navigation-kind", "group")
			val label = Element("span")
			icon?.let { label.append(stigNavigationIconHtml(it)) }
			label.appendText(name)
			item.appendChild(label)
			(groups.values.map { it.name to it.render() } + modules)
				.sortedWith(compareBy<Pair<String, Element>, String>(String.CASE_INSENSITIVE_ORDER) { it.first }.thenBy { it.first })
				.forEach { item.appendChild(it.second) }
			return item
		}
	}
}
