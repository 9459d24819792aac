/*
 * Marker interface with no members; Port implements it, and InterfacePointAnalysis refers to one.
 */
package ai.melrora.stig.metamodels.highway

interface InterfacePoint
