package dev.tasks.app.sync

/** The reasons a join can fail, each with the line the screen shows. */
enum class JoinError(val text: String, val kept: Boolean = false) {
    AlreadyUsed("This invite was already used, revoked, or has expired."),
    NotALink("That isn't an invite link."),
    AlreadyOnList("You're already on this list."),
    /**
     * Only the three relay failures set kept; every other reason leaves it at the default false.
     */
    Unreachable("Couldn't reach the relay. Try again.", kept = true),
    Busy("The relay is busy. Try again in a minute.", kept = true),
    Full("The relay is full. Tell the person who runs it.", kept = true),
    TestInvite("This invite was made by a test version of Pellwick and can't be used here."),
    AccountDeleting("Your account is being deleted."),
}
