package uniffi.tasks_core

/**
 * The purpose a pass is bound to.
 */
enum class PassPurpose {
    /**
     * The device pass.
     */
    GROUP,
    /**
     * The signup pass.
     */
    SIGNUP;
    /**
     * Empty companion lets extension functions attach to PassPurpose itself, not instances.
     */
    companion object
}
