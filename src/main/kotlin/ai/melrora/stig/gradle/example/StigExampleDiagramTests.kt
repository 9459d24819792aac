/*
 * Holds, for one view, the expected and detected sinks and call functions, the detected flow-off,
 * call-off and endpoint lists, and whether each diagram exists; equality compares every field.
 */
package ai.melrora.stig.gradle.example

data class StigExampleDiagramTests(
    val viewId: String,
    val expectedSinks: List<String>,
    val detectedSinks: List<String>,
    val expectedCallFunctions: List<String>,
    val detectedCallFunctions: List<String>,
    val expectFlowOffFunctionsPresent: Boolean,
    val detectedFlowOffFunctions: List<String>,
    val detectedCallOffFunctions: List<String>,
    val summarizedDetectedEndpoints: List<String>,
    val detailedDetectedEndpoints: List<String>,
    val hasSummarizedDiagram: Boolean,
    val hasDetailedDiagram: Boolean,
)
