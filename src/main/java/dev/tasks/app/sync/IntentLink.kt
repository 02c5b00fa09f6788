package dev.tasks.app.sync

/** What an incoming VIEW intent asks of the credential entrance; the link itself is passed on
 * unvalidated. */
sealed class IntentLink {
    /** tasklink://pair#<b64> - the legacy device-pairing envelope. */
    data class Pair(val link: String) : IntentLink()

    /** https://tasks.example/join#<b64> - an invite handoff. */
    data class Invite(val link: String) : IntentLink()
}
