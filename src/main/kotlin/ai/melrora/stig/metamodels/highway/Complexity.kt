/*
 * Closed set of three complexity ratings, each object carrying its own string id.
 */
package ai.melrora.stig.metamodels.highway

sealed class Complexity(val id: String) {
    data object C1 : Complexity("C1")
    data object C2 : Complexity("C2")
    data object C3 : Complexity("C3")
}
