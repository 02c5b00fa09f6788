/*
 * Gives converters whose values travel in a RustBuffer default lift and lower, which delegate to
 * liftFromRustBuffer and lowerIntoRustBuffer.
 */
package uniffi.tasks_core

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
