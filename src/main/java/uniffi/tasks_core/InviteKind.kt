/*
 * Two-value enum naming an invite's kind, either LIST or VAULT.
 */
package uniffi.tasks_core

enum class InviteKind {
    
    LIST,
    VAULT;
    companion object
}
