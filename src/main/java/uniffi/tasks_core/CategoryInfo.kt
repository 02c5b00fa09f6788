/*
 * Mutable record holding one category's id, name and color.
 */
package uniffi.tasks_core

data class CategoryInfo (
    var `id`: kotlin.String, 
    var `name`: kotlin.String, 
    var `color`: kotlin.String
) {
    companion object
}
