package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.Admitters
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.relayRegistration
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient

/** Admits the list through its admitter, registering with the list's
 *  relay and pushing the list through the hub; returns the admitter's
 *  outcome. */
suspend fun admitList(
    list: OpenList,
    joinUri: String,
    expectedCid: String,
    http: OkHttpClient,
    hubRef: Ref.ObjectRef<SyncHub>,
): String = Admitters.forList(list).admit(
    joinUri, expectedCid,
    relayRegistration(list.sync, http),
    {
        (hubRef.element ?: throw UninitializedPropertyAccessException("lateinit property hub has not been initialized"))
            .pushNow(list.id) ?: false
    },
)
