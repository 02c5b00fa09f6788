/*
 * Pairs a list id with a nullable TasksCore and a nullable error string; destroy releases all
 * three fields through one Disposable.destroy call.
 */
package uniffi.tasks_core

public data class ListOpening (
    var `listId`: kotlin.String, 
    var `core`: TasksCore?, 
    var `error`: kotlin.String?) : Disposable  {
    
    override fun destroy() {
        Disposable.destroy(
            this.`listId`,
            this.`core`,
            this.`error`)
    }

    companion object
}
