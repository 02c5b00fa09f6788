/*
 * Moves a TaskList through a UniFFI RustBuffer as its list of sections followed by overdueCount,
 * and read, write and allocationSize all follow that order.
 */
package uniffi.tasks_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeTaskList: FfiConverterRustBuffer<TaskList> {
    override fun read(buf: ByteBuffer): TaskList {
        return TaskList(
            sections = FfiConverterSequenceTypeSection.read(buf),
            overdueCount = FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: TaskList) = (
            FfiConverterSequenceTypeSection.allocationSize(value.sections) +
            FfiConverterUInt.allocationSize(value.overdueCount)
    )

    /**
     * overdueCount comes after every section, so the reader must decode the whole sequence before
     * it reaches the count.
     */
    override fun write(value: TaskList, buf: ByteBuffer) {
            FfiConverterSequenceTypeSection.write(value.sections, buf)
            FfiConverterUInt.write(value.overdueCount, buf)
    }
}
