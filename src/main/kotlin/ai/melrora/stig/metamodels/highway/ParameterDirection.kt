/*
 * Direction of a Parameter; Parameter leaves it null when no direction is given.
 */
package ai.melrora.stig.metamodels.highway

enum class ParameterDirection {
  IN,
  OUT,
  INOUT
}
