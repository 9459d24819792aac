/*
 * An Element of type ITEM whose level is fixed at 1 for every instance; its parent is optional and
 * defaults to null.
 */
package ai.melrora.stig.metamodels.highway

open class Item(
  override val name: String? = null,
  override val description: String? = null,
  override val asil: ASIL? = null,
  override val parent: Element? = null
) : MetamodelEntity(name, description, asil), Element {
  override val level: Int = 1
  override val elementType = ElementType.ITEM
}
