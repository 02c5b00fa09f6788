package dev.tasks.app.ui

/** An open sheet and the list it acts on. */
sealed interface OpenSheet {
    /**
     * Every sheet carries its list, so callers read listId without matching the variant.
     */
    val listId: String
    /** Add sheet, optionally pre-assigned to a category. */
    data class Add(override val listId: String, val categoryId: String?) : OpenSheet
    data class Edit(override val listId: String, val id: String) : OpenSheet
    data class NewCategory(override val listId: String) : OpenSheet
}
