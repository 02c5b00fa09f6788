/*
 * Maps each pairing failure to the sentence the screen shows. The kept flag defaults to false.
 */
package dev.tasks.app.sync

/** What a failed pairing means, in the words the screen shows. */
enum class PairError(val text: String, val kept: Boolean = false) {
    ALREADY_PAIRED("This device is already paired with others. Unpair it first."),
    WRONG_CODE("That code didn't work. Make a new one on your other device."),
    GONE("This code was already used, or has expired."),
    /**
     * Only OFFLINE, BUSY and FULL, the three relay-side failures, set kept to true.
     */
    OFFLINE("Couldn't reach the relay. Try again.", kept = true),
    BUSY("The relay is busy. Try again in a minute.", kept = true),
    FULL("The relay is full. Tell the person who runs it.", kept = true),
    DELETING("Your account is being deleted."),
}
