/*
 * Extends Message with an optional PDU id and an optional cycle time in milliseconds.
 */
package ai.melrora.stig.metamodels.highway

open class IPdu<T : DataType>(
  name: String? = null,
  description: String? = null,
  asil: ASIL? = null,
  data: T,
  val pduId: Int? = null,
  val cycleMs: Long? = null
) : Message<T>(name, description, asil, data)
