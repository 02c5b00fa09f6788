/*
 * Plain data pairing one category with its rows and an unsigned open count.
 */
package uniffi.tasks_core

data class Section (
    var `category`: CategoryInfo, 
    var `openCount`: UInt, 
    var `rows`: List<Row>

) {
    
    companion object
}
