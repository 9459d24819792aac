package ai.melrora.stig.metamodels.highway

/**
 * Properties are open so subclasses can override them; all default to null.
 *
 * Each instance joins the [ModelScope] it is created in. The model loader records where it is declared: the JVM
 * class ([declaringClassName]) and the top-level value or object ([referenceName]).
 */
open class MetamodelEntity(
  open val name: String? = null,
  open val description: String? = null,
  open val asil: ASIL? = null
) {
  var declaringClassName: String? = null
    internal set

  var referenceName: String? = null
    internal set

  /** The canonical model id: the name the model declares the entity under, else its name, else its type's name. */
  open val id: String
    get() = referenceName ?: name ?: javaClass.simpleName

  /** Issues filed against this entity. */
  open val issues: List<IssueReference> get() = emptyList()

  /** Documents this entity is taken from. */
  open val sources: List<URLReference> get() = emptyList()

  init {
    ModelScope.active()?.register(this)
  }

  companion object {
    /** The entities created so far in the current [ModelScope], in creation order. */
    fun allInstancesSnapshot(): List<MetamodelEntity> = ModelScope.current.instances()
  }
}
