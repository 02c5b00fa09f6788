package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * A map is an i32 entry count followed by each key and its value.
 *
 * @suppress
 */
public object FfiConverterMapULongByteArray: FfiConverterRustBuffer<Map<kotlin.ULong, kotlin.ByteArray>> {
    override fun read(buf: ByteBuffer): Map<kotlin.ULong, kotlin.ByteArray> {
        val len = buf.getInt()
        return buildMap<kotlin.ULong, kotlin.ByteArray>(len) {
            repeat(len) {
                val k = FfiConverterULong.read(buf)
                val v = FfiConverterByteArray.read(buf)
                this[k] = v
            }
        }
    }

    override fun allocationSize(value: Map<kotlin.ULong, kotlin.ByteArray>): ULong {
        val spaceForMapSize = 4UL
        val spaceForChildren = value.map { (k, v) ->
            FfiConverterULong.allocationSize(k) +
            FfiConverterByteArray.allocationSize(v)
        }.sum()
        return spaceForMapSize + spaceForChildren
    }

    override fun write(value: Map<kotlin.ULong, kotlin.ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // The parens on `(k, v)` here ensure we're calling the right method,
        // which is important for compatibility with older android devices.
        value.forEach { (k, v) ->
            FfiConverterULong.write(k, buf)
            FfiConverterByteArray.write(v, buf)
        }
    }
}
