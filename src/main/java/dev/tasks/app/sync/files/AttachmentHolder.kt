package dev.tasks.app.sync.files

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import dev.tasks.app.data.AndroidKeyVault
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.RustTasks
import dev.tasks.app.sync.SyncPort
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Owns the one [AttachmentTransfers] for the app process, over the open lists, each list's relay
 * and the Keystore. It is started when it is built.
 */
object AttachmentHolder {
    /** Photos picked with shrinking on are scaled so their longer side is at most this. */
    private const val PHOTO_SIDE = 2048
    private const val THUMB_SIDE = 256

    private val http = OkHttpClient()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var transfers: AttachmentTransfers? = null

    /** The transfers, built and started on first need. */
    @Synchronized
    fun get(context: Context): AttachmentTransfers = transfers ?: run {
        val app = context.applicationContext
        AttachmentTransfers(
            scope = scope,
            filesDir = ListsHolder.filesDir(app),
            cacheDir = app.cacheDir,
            lists = { listId -> (open(listId)?.sync as? RustTasks)?.let { RustAttachmentPort(it) } },
            api = { listId -> open(listId)?.let { filesApi(it.sync) } },
            vault = AndroidKeyVault,
            prepare = { source -> prepare(app, source) },
            listGone = { listId -> open(listId) == null },
        ).also {
            transfers = it
            it.start()
        }
    }

    private fun open(listId: String) = ListsHolder.lists.value.firstOrNull { it.id == listId && !it.deleted }

    /** The list's file store on its relay; null while the list does not sync. */
    internal suspend fun filesApi(sync: SyncPort, client: OkHttpClient = http): FilesApi? {
        val info = sync.syncInfo()
        val relay = info.relayUrl ?: return null
        val group = info.groupId ?: return null
        if (!info.configured) return null
        return FilesApi(relay, group, sync.relayToken(), client)
    }

    /**
     * Copies the picked file into the upload folder of the cache. A photo picked with shrinking
     * on is scaled down and stored as JPEG; photos get a thumbnail.
     */
    internal suspend fun prepare(context: Context, source: UploadSource.Uri): UploadSource.Prepared =
        withContext(Dispatchers.IO) {
            val folder = File(context.cacheDir, "upload/" + UUID.randomUUID())
            if (!folder.mkdirs()) throw IOException("upload folder not made")
            val file = File(folder, "file")
            val input = context.contentResolver.openInputStream(source.uri)
                ?: throw IOException("the picked file does not open")
            input.use { from -> file.outputStream().use { from.copyTo(it) } }
            if (!source.mediaType.startsWith("image/")) {
                return@withContext UploadSource.Prepared(file, source.name, source.mediaType, temp = true)
            }
            val bitmap = BitmapFactory.decodeFile(file.path)
                ?: return@withContext UploadSource.Prepared(file, source.name, source.mediaType, temp = true)
            val thumb = jpeg(scaled(bitmap, THUMB_SIDE))
            if (!source.shrink || maxOf(bitmap.width, bitmap.height) <= PHOTO_SIDE) {
                return@withContext UploadSource.Prepared(file, source.name, source.mediaType, thumb, temp = true)
            }
            file.writeBytes(jpeg(scaled(bitmap, PHOTO_SIDE)))
            val name = source.name.substringBeforeLast('.') + ".jpg"
            UploadSource.Prepared(file, name, "image/jpeg", thumb, temp = true)
        }

    private fun scaled(bitmap: Bitmap, side: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= side) return bitmap
        val factor = side.toFloat() / longer
        return Bitmap.createScaledBitmap(
            bitmap,
            maxOf(1, (bitmap.width * factor).toInt()),
            maxOf(1, (bitmap.height * factor).toInt()),
            true,
        )
    }

    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}
