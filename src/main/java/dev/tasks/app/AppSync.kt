/*
 * Groups the sync components into one value, so they can be passed around together instead of one
 * by one.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountDeleter
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.DeletionNotice
import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.InviteJoiner
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.Recoverer
import dev.tasks.app.sync.RecoveryKeeper
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.Removers
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.Unpairer
import dev.tasks.app.sync.files.AttachmentTransfers

/**
 * It only holds references and adds no behaviour. Several fields, such as unpairer, keeper,
 * account and deleter, are nullable and may be absent, so callers must check them before use.
 */
class AppSync(
    val hub: SyncHub,
    val unpairer: Unpairer?,
    val inviters: Inviters,
    val joiner: InviteJoiner,
    val removers: Removers,
    val pairJoiner: DevicePairJoiner?,
    val keeper: RecoveryKeeper?,
    val recoverer: Recoverer?,
    val authority: RelayAuthority,
    val attachments: AttachmentTransfers,
    val account: AccountKeeper?,
    val deleter: AccountDeleter?,
    val notice: DeletionNotice?,
)
