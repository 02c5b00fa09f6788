package dev.tasks.app.sync

import uniffi.tasks_core.TokenPair

/** Puerto mínimo para negociación de relación: datos locales y configuración de conexión. */
interface SetupPort {
    suspend fun deviceId(): String

    suspend fun deviceKey(): ByteArray

    suspend fun myRelayMember(): String?

    suspend fun newToken(): TokenPair

    /**
     * A null token configures the relay without one, while relayUrl and groupId are always
     * required.
     */
    suspend fun configureRelay(relayUrl: String, groupId: String, token: String)
    suspend fun isConfigured(): Boolean
}
