package uniffi.tasks_core

/** What to upload: the phrase bundle, optionally the password bundle. */
data class RecoveryUploads(
    var phrase: Upload, 
    var password: Upload?, 
    var bundleEpoch: kotlin.ULong
)
