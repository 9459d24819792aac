package ai.melrora.stig.gradle

import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

/**
 * User-facing configuration for the STIG Gradle plugin.
 */
open class StigExtension(project: Project) {

    /**
     * Root of the repository to operate on.
     * Defaults to the root project directory.
     */
    val repositoryRoot: DirectoryProperty =
        project.objects.directoryProperty().convention(project.rootProject.layout.projectDirectory)

    /**
     * Build system type. Defaults to CMAKELISTS.
     */
    val buildType: Property<BuildType> =
        project.objects.property(BuildType::class.java).convention(BuildType.CMAKELISTS)

    /**
     * Interface definition format. Defaults to YAML.
     */
    val interfaceFormat: Property<InterfaceFormat> =
        project.objects.property(InterfaceFormat::class.java).convention(InterfaceFormat.YAML)

    /**
     * Interface files directory.
     */
    val interfaceLocation: DirectoryProperty =
        project.objects.directoryProperty()

    /**
     * Annotation files.
     */
    val annotationFiles: ConfigurableFileCollection =
        project.files()

    /**
     * Where viewpoint files are placed.
     */
    val placement: Property<ViewpointsPlacement> =
        project.objects.property(ViewpointsPlacement::class.java).convention(ViewpointsPlacement.STIG_SUBDIR)
}
