/*
 * Three roles declared as owner, admin, member; ordinals follow that order.
 */
package uniffi.tasks_core

public enum class Role {
    
    OWNER,
    ADMIN,
    MEMBER;
    public companion object
}
