package dev.tasks.app.sync

import java.io.IOException

/**
 * Raised while the recovery blobs are not all at the relay yet.
 */
internal class BlobsNotUploaded :
    IOException("the recovery blobs are not all at the relay yet")
