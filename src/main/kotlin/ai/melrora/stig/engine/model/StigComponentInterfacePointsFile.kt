package ai.melrora.stig.engine.model

/**
 * The interface points and entry points derived for one component, as the analysis stages write and read them.
 */
data class StigComponentInterfacePointsFile(
    val componentName: String,
    val points: List<StigComponentInterfacePoint>,
    val entryPoints: List<StigComponentEntryPoint> = emptyList(),
) {
    companion object {
        /** The form whose callers name the points interfacePoints. */
        operator fun invoke(
            componentName: String,
            interfacePoints: List<StigComponentInterfacePoint>,
            entryPoints: List<StigComponentEntryPoint>,
        ): StigComponentInterfacePointsFile =
            StigComponentInterfacePointsFile(componentName = componentName, points = interfacePoints, entryPoints = entryPoints)
    }
}
