/*
 * A Field of data T with an optional address and bit width; by default it has a getter and no
 * setter.
 */
package ai.melrora.stig.metamodels.highway

open class Register<T : DataType>(
  name: String? = null,
  description: String? = null,
  asil: ASIL? = null,
  data: T,
  hasGetter: Boolean = true,
  hasSetter: Boolean = false,
  val address: Long? = null,
  val widthBits: Int? = null
) : Field<T>(name, description, asil, data, hasGetter, hasSetter)
