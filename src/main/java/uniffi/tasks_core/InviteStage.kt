package uniffi.tasks_core

/**
 * Host-side stage of an open invite. Callers compare stages by declaration order (compareTo), and
 * the wire value is ordinal + 1, so the order here is the order the native side writes:
 * CREATED (not posted), POSTED (mailbox created on the relay), CONFIRMING (guest answered, code to
 * compare), HELD, REGISTERED (guest admitted), PAYLOAD_SENT, ABANDONED.
 */
enum class InviteStage {
    
    CREATED,
    POSTED,
    CONFIRMING,
    HELD,
    REGISTERED,
    PAYLOAD_SENT,
    ABANDONED;
    companion object
}
