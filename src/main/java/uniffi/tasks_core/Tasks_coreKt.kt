/*
 * Exposes native tasks_core functions to Kotlin through JNA, along with the shared call plumbing
 * those functions rely on. Each public wrapper lowers its Kotlin arguments with an FfiConverter
 * and calls the matching function on UniffiLib.INSTANCE with a fresh UniffiRustCallStatus. It then
 * checks that status and only afterwards lifts the raw result into a Kotlin value, so a failed
 * call throws and never produces a value. The status helpers turn error and panic codes into
 * exceptions, while the trait-interface helpers go the other way and write codes for calls that
 * arrive from native code. A library-name lookup, a contract-version check and one checksum
 * comparison per exported function catch a native library that does not match these bindings.
 */
package uniffi.tasks_core

import com.sun.jna.Library
import com.sun.jna.Native

@Throws(CoreException::class)
fun `accountPublicKeyFromEntropy`(`entropyB64`: kotlin.String): kotlin.ByteArray {
    // The order is fixed: the entropy string is lowered inside the lambda, the native call fills
    // _status, the status is checked, and only a successful call reaches the outer lift. Kotlin
    // does no base64 decoding here; the text crosses to native code unchanged apart from lowering.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_account_public_key_from_entropy(
                FfiConverterString.lower(`entropyB64`),
                _status,
            )
        },
    )
}

/**
 * Same flow as accountPublicKeyFromEntropy, but the input is a phrase string and it goes to a
 * separate native entry point. Both functions return their result as a ByteArray lifted after the
 * status check.
 */
@Throws(CoreException::class)
fun `accountPublicKeyFromPhrase`(`phrase`: kotlin.String): kotlin.ByteArray {
    // The phrase is lowered inside the lambda, so lowering happens once for each call. If the
    // native side reports an error, CoreException is thrown and the outer lift is skipped.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_account_public_key_from_phrase(
                FfiConverterString.lower(`phrase`),
                _status,
            )
        },
    )
}

/**
 * No arguments are lowered; the lambda passes only the status, so the returned bytes come entirely
 * from the native function. The ByteArray result has the same type as the key parameter of
 * sealChunk and openChunk.
 */
@Throws(CoreException::class)
fun `newAttachmentKey`(): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_new_attachment_key(
                _status,
            )
        },
    )
}

/**
 * The result is lifted as a String only after the status check passes. A failed call throws
 * CoreException, and no id is returned at all.
 */
@Throws(CoreException::class)
fun `newFileId`(): kotlin.String {
    return FfiConverterString.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_new_file_id(
                _status,
            )
        },
    )
}

/** Opens every list found under [filesDir]. */
@Throws(CoreException::class)
fun `openAllLists`(`filesDir`: kotlin.String): List<ListOpening> {
    // The directory goes over as a path string, and a sequence converter lifts the reply into a
    // List<ListOpening>. A native failure throws CoreException rather than returning a list, so
    // callers never receive a partially filled list from a failed call.
    return FfiConverterSequenceTypeListOpening.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_open_all_lists(
                FfiConverterString.lower(`filesDir`),
                _status,
            )
        },
    )
}

/**
 * key, part, index, last and sealed are lowered in their declared order and must line up by
 * position with the native function's parameters. Reordering the lower calls without changing the
 * native side would mix up arguments. index is a UInt lowered through FfiConverterUInt, so any
 * value from 0 to 4294967295 can be passed from Kotlin.
 */
@Throws(CoreException::class)
fun `openChunk`(
    `key`: kotlin.ByteArray,
    `part`: `ChunkPart`,
    `index`: kotlin.UInt,
    `last`: kotlin.Boolean,
    `sealed`: kotlin.ByteArray,
): kotlin.ByteArray {
    // Nothing is checked on the Kotlin side: the key, chunk index and last flag reach native code
    // exactly as given. The returned bytes are lifted only if the native call reported success;
    // otherwise CoreException is thrown and nothing is lifted.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_open_chunk(
                FfiConverterByteArray.lower(`key`),
                FfiConverterTypeChunkPart.lower(`part`),
                FfiConverterUInt.lower(`index`),
                FfiConverterBoolean.lower(`last`),
                FfiConverterByteArray.lower(`sealed`),
                _status,
            )
        },
    )
}

/** Opens a password-sealed entropy [blob] for [vaultId] and returns the entropy. */
@Throws(CoreException::class)
fun `openPasswordEntropy`(
    `vaultId`: kotlin.String,
    `password`: kotlin.String,
    `blob`: kotlin.ByteArray,
): kotlin.String {
    // vaultId, password and blob are lowered in that order. The entropy comes back as a String,
    // which is the same type that accountPublicKeyFromEntropy and signAccountNonceWithEntropy
    // accept as entropyB64.
    return FfiConverterString.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_open_password_entropy(
                FfiConverterString.lower(`vaultId`),
                FfiConverterString.lower(`password`),
                FfiConverterByteArray.lower(`blob`),
                _status,
            )
        },
    )
}

/** Like [openPasswordEntropy], but keyed by [locator] instead of a vault id. */
@Throws(CoreException::class)
fun `openPasswordEntropyAt`(
    `locator`: kotlin.String,
    `password`: kotlin.String,
    `blob`: kotlin.ByteArray,
): kotlin.String {
    // This differs from openPasswordEntropy only in its native entry point and in taking locator
    // as its first argument. passwordLocator and phraseLocator are the functions in this file that
    // return a locator string.
    return FfiConverterString.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_open_password_entropy_at(
                FfiConverterString.lower(`locator`),
                FfiConverterString.lower(`password`),
                FfiConverterByteArray.lower(`blob`),
                _status,
            )
        },
    )
}

/** Opens a recovered vault host in [dir] from its sealed [blob] using the recovery [phrase]. */
@Throws(CoreException::class)
fun `openRecoveryVaultHost`(
    `dir`: kotlin.String,
    `phrase`: kotlin.String,
    `blob`: kotlin.ByteArray,
): TasksCore {
    // Unlike most wrappers here, this lifts a TasksCore object through FfiConverterTypeTasksCore.
    // Any native failure surfaces as CoreException before that lift runs, so no TasksCore is
    // produced for a failed call.
    return FfiConverterTypeTasksCore.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_open_recovery_vault_host(
                FfiConverterString.lower(`dir`),
                FfiConverterString.lower(`phrase`),
                FfiConverterByteArray.lower(`blob`),
                _status,
            )
        },
    )
}

/** Parses a scanned or shared link in [text] into a [ParsedLink]. */
@Throws(CoreException::class)
fun `parseAnyLink`(`text`: kotlin.String): ParsedLink {
    // The return type is non-null. Text that the native side rejects is therefore reported by a
    // thrown CoreException rather than by a null ParsedLink.
    return FfiConverterTypeParsedLink.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_parse_any_link(
                FfiConverterString.lower(`text`),
                _status,
            )
        },
    )
}

/**
 * publicKeyDer is passed as raw bytes, and the PassPurpose is lowered by its own converter.
 */
@Throws(CoreException::class)
fun `passBlind`(
    `publicKeyDer`: kotlin.ByteArray,
    `purpose`: `PassPurpose`,
): `BlindRequest` {
    // The BlindRequest is lifted from the native reply only after a successful status check.
    return FfiConverterTypeBlindRequest.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_pass_blind(
                FfiConverterByteArray.lower(`publicKeyDer`),
                FfiConverterTypePassPurpose.lower(`purpose`),
                _status,
            )
        },
    )
}

/** Finishes a pass from the blind signature [blindSig] and returns it as a string. */
@Throws(CoreException::class)
fun `passFinish`(
    `publicKeyDer`: kotlin.ByteArray,
    `secret`: kotlin.ByteArray,
    `blindSig`: kotlin.ByteArray,
): kotlin.String {
    // passFinish takes the same publicKeyDer type as passBlind, plus secret and blindSig. All
    // three are ByteArray and are lowered in declared order, so the compiler cannot catch swapped
    // arguments at call sites. The finished value is lifted as a String.
    return FfiConverterString.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_pass_finish(
                FfiConverterByteArray.lower(`publicKeyDer`),
                FfiConverterByteArray.lower(`secret`),
                FfiConverterByteArray.lower(`blindSig`),
                _status,
            )
        },
    )
}

/** The password-mode locator for [vaultId]. */
@Throws(CoreException::class)
fun `passwordLocator`(`vaultId`: kotlin.String): kotlin.String {
    // vaultId is the only input, and the locator is produced natively and returned as a String.
    // That result type matches the locator parameter of openPasswordEntropyAt.
    return FfiConverterString.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_password_locator(
                FfiConverterString.lower(`vaultId`),
                _status,
            )
        },
    )
}

/** The locator derived from a recovery [phrase]. */
@Throws(CoreException::class)
fun `phraseLocator`(`phrase`: kotlin.String): kotlin.String {
    // This takes the same kind of phrase string that accountPublicKeyFromPhrase,
    // signAccountNonceWithPhrase and openRecoveryVaultHost accept, and returns the locator as a
    // String.
    return FfiConverterString.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_phrase_locator(
                FfiConverterString.lower(`phrase`),
                _status,
            )
        },
    )
}

/** Reads the key file, or null if there is none. */
@Throws(CoreException::class)
fun `readKeyFile`(`filesDir`: kotlin.String): kotlin.ByteArray? {
    // A null result comes from FfiConverterOptionalByteArray on a successful call, not from an
    // error. A failed call still throws CoreException, so callers need both a null check and
    // exception handling.
    return FfiConverterOptionalByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_read_key_file(
                FfiConverterString.lower(`filesDir`),
                _status,
            )
        },
    )
}

/** Resumes the saved invite joins under [filesDir]. */
@Throws(CoreException::class)
fun `resumeInviteJoins`(`filesDir`: kotlin.String): List<InviteJoin> {
    // A sequence converter lifts the reply into List<InviteJoin>. As with openAllLists, a failure
    // throws instead of yielding a shorter list.
    return FfiConverterSequenceTypeInviteJoin.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_resume_invite_joins(
                FfiConverterString.lower(`filesDir`),
                _status,
            )
        },
    )
}

/** Resumes a saved join, or null when there is none. */
@Throws(CoreException::class)
fun `resumeJoining`(`filesDir`: kotlin.String): JoiningList? {
    // This follows the same nullable pattern as readKeyFile: FfiConverterOptionalTypeJoiningList
    // turns an absent value into null, and only a failed status throws.
    return FfiConverterOptionalTypeJoiningList.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_resume_joining(
                FfiConverterString.lower(`filesDir`),
                _status,
            )
        },
    )
}

/** Seals one chunk; the counterpart of [openChunk]. */
@Throws(CoreException::class)
fun `sealChunk`(
    `key`: kotlin.ByteArray,
    `part`: `ChunkPart`,
    `index`: kotlin.UInt,
    `last`: kotlin.Boolean,
    `plain`: kotlin.ByteArray,
): kotlin.ByteArray {
    // This mirrors openChunk argument for argument, except that plain replaces sealed. key, part,
    // index and last go through the same converters in the same positions here as in openChunk.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_seal_chunk(
                FfiConverterByteArray.lower(`key`),
                FfiConverterTypeChunkPart.lower(`part`),
                FfiConverterUInt.lower(`index`),
                FfiConverterBoolean.lower(`last`),
                FfiConverterByteArray.lower(`plain`),
                _status,
            )
        },
    )
}

/** Signs an account [nonce] with the key derived from [entropyB64]. */
@Throws(CoreException::class)
fun `signAccountNonceWithEntropy`(
    `entropyB64`: kotlin.String,
    `nonce`: kotlin.ByteArray,
): kotlin.ByteArray {
    // entropyB64 and nonce are lowered in that order. Nothing is validated in Kotlin, so a
    // zero-length nonce array reaches the native function as it is.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_sign_account_nonce_with_entropy(
                FfiConverterString.lower(`entropyB64`),
                FfiConverterByteArray.lower(`nonce`),
                _status,
            )
        },
    )
}

/** Signs an account [nonce] with the key derived from [phrase]. */
@Throws(CoreException::class)
fun `signAccountNonceWithPhrase`(
    `phrase`: kotlin.String,
    `nonce`: kotlin.ByteArray,
): kotlin.ByteArray {
    // This is the phrase counterpart of signAccountNonceWithEntropy, with the same nonce handling
    // and the signature lifted as a ByteArray.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_sign_account_nonce_with_phrase(
                FfiConverterString.lower(`phrase`),
                FfiConverterByteArray.lower(`nonce`),
                _status,
            )
        },
    )
}

/** Signs a proof over [nonce] and [body] with the key derived from [phrase]. */
@Throws(CoreException::class)
fun `signAccountProofWithPhrase`(
    `phrase`: kotlin.String,
    `nonce`: kotlin.ByteArray,
    `body`: kotlin.ByteArray,
): kotlin.ByteArray {
    // Three arguments go out in the order phrase, nonce, body. Swapping nonce and body would still
    // compile because both are ByteArray, so call sites must keep the order.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_sign_account_proof_with_phrase(
                FfiConverterString.lower(`phrase`),
                FfiConverterByteArray.lower(`nonce`),
                FfiConverterByteArray.lower(`body`),
                _status,
            )
        },
    )
}

/** Hash of [token]. */
@Throws(CoreException::class)
fun `tokenHash`(`token`: kotlin.String): kotlin.ByteArray {
    // The token string goes in and the hash comes back as bytes; no hashing happens in Kotlin.
    return FfiConverterByteArray.lift(
        uniffiRustCallWithError(CoreException) { _status ->
            UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_token_hash(
                FfiConverterString.lower(`token`),
                _status,
            )
        },
    )
}

/** Unlocks the on-disk store with the storage [key]. */
@Throws(CoreException::class)
fun `unlockStorage`(`key`: kotlin.ByteArray) {
    // This returns Unit: whatever the lambda yields is discarded. Only the status check matters,
    // so a failure shows up solely as a thrown CoreException.
    uniffiRustCallWithError(CoreException) { _status ->
        UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_unlock_storage(
            FfiConverterByteArray.lower(`key`),
            _status,
        )
    }
}

/** Writes the storage key [bytes] to the key file under [filesDir]. */
@Throws(CoreException::class)
fun `writeKeyFile`(`filesDir`: kotlin.String, `bytes`: kotlin.ByteArray) {
    // This also returns Unit. filesDir and bytes are lowered in that order, and bytes has the same
    // ByteArray type that readKeyFile returns.
    uniffiRustCallWithError(CoreException) { _status ->
        UniffiLib.INSTANCE.uniffi_tasks_core_fn_func_write_key_file(
            FfiConverterString.lower(`filesDir`),
            FfiConverterByteArray.lower(`bytes`),
            _status,
        )
    }
}

const val UNIFFI_CALL_SUCCESS: Byte = 0
/**
 * uniffiTraitInterfaceCallWithError writes this code when the thrown exception is the declared
 * error type E, and puts the lowered error in error_buf.
 */
const val UNIFFI_CALL_ERROR: Byte = 1
/**
 * Both trait-interface helpers write this code for any other Exception, paired with the
 * exception's toString lowered as a string.
 */
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

/** Runs [callback] with a fresh call status and turns a failed status into an exception via [errorHandler]. */
private inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // Each call gets its own status object, so no error state carries over from one native call to
    // the next.
    val status = UniffiRustCallStatus()
    // The callback performs the native call, which records its outcome in status; its return value
    // is held unlifted until the check below passes.
    val returnValue = callback(status)
    // If this throws, returnValue is dropped and the caller's outer lift never runs, which is why
    // every wrapper lifts outside the lambda.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

/**
 * Turns a finished call's status into control flow. It returns on success, throws the handler's
 * exception on a declared error, and throws InternalException for a panic or an unrecognized
 * status.
 */
internal fun <E : Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus,
) {
    // The checks run in this order and the first match wins; only the success branch returns
    // normally, and every other path throws.
    if (status.isSuccess) {
        return
    } else if (status.isError) {
        // The handler builds the exception from error_buf. For the wrappers above, that handler is
        // CoreException's companion, so declared native errors reach callers as CoreException.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic) {
        // A panic may carry its message in the error buffer.
        if (status.error_buf.len > 0) {
            // The buffer is read as a string. A buffer holding the text "index out of range", for
            // example, becomes InternalException("index out of range").
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            // With a len of 0 there is nothing to lift, so a fixed message is used.
            throw InternalException("Rust panic")
        }
    } else {
        // This is reached when none of isSuccess, isError or isPanic holds. The raw code is put
        // into the message, so a code of 7 would read "Unknown rust call status: 7".
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** Like [uniffiRustCallWithError], for calls that have no error type of their own. */
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Passes UniffiNullRustCallStatusErrorHandler, so an error status goes through that handler's
    // lift in uniffiCheckCallStatus. Panic and unknown statuses still become InternalException as
    // usual.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/** Runs a call coming from native code and reports any exception through [callStatus]. */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // This works in the opposite direction from uniffiRustCallWithError: Kotlin code is the callee
    // and reports failure by writing into callStatus instead of throwing. writeReturn is inside
    // the try as well, so an exception while writing the result is reported the same way as one
    // from makeCall.
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        // Any Exception is flagged as unexpected. Throwables that are not Exceptions, such as
        // Error subclasses, are not caught and leave this function.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // The exception's toString, such as "java.lang.IllegalStateException: closed", is lowered
        // as the error text, so the native side receives the class name and message as plain text.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/** Like [uniffiTraitInterfaceCall], but lowers exceptions of type [E] as declared errors. */
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    // The reified E is what allows the runtime "is E" test inside this inline function; a type
    // check against a non-reified type parameter would not compile.
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        if (e is E) {
            // A declared error gets the error code and a buffer built by lowerError, so it travels
            // in the form lowerError defines instead of as plain text.
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            // Any other exception falls back to the same unexpected-error encoding that
            // uniffiTraitInterfaceCall uses.
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

/** The native library name, which a system property may override. */
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // @Synchronized on a top-level function locks the file's facade class, so concurrent lookups
    // run one at a time. With componentName "tasks_core" the property read is
    // "uniffi.component.tasks_core.libraryOverride". If that property is set, its value is
    // returned as it stands.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without an override, this same name is returned whatever componentName was passed in.
    return "tasks_core"
}

private inline fun <reified Lib : Library> loadIndirect(componentName: String): Lib {
    // JNA maps the bare name to the platform's library file and builds a proxy that implements
    // Lib. The reified Lib supplies the Class object Native.load needs, and load failures from JNA
    // propagate to the caller, since nothing here catches them.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

@Suppress("UNUSED_PARAMETER")
/**
 * Check whether the uniffi contract version has the expected value.
 * If not we'll throw a `RuntimeException`.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version
    val bindingsContractVersion = 29
    // Get the scaffolding contract version by calling into the native library
    val scaffoldingContractVersion = lib.ffi_tasks_core_uniffi_contract_version()
    // This is a single integer comparison: the bindings expect 29 and the library reports its own
    // value. Any difference, higher or lower, throws, and nothing here tries to adapt to another
    // contract.
    if (bindingsContractVersion != scaffoldingContractVersion) {
        // A RuntimeException is thrown rather than CoreException, so a mismatch is not mistaken
        // for an ordinary call failure by handlers catching CoreException.
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
/**
 * Check whether the uniffi function checksums have the expected values
 * If not we'll throw a `RuntimeException`.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each check calls one native checksum function and compares its Short result with a constant
    // narrowed by toShort. Literals above 32767 wrap, so 56707.toShort() is -8829, which matches a
    // native 16-bit value with the same bits. Checks run in sequence, and the first mismatch
    // throws and leaves the later ones unchecked.
    if (lib.uniffi_tasks_core_checksum_func_account_public_key_from_entropy() != 56707.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The free-function checks follow the same name order as the top-level wrappers earlier in the
    // file, one check per wrapper.
    if (lib.uniffi_tasks_core_checksum_func_account_public_key_from_phrase() != 46386.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_new_attachment_key() != 3440.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_new_file_id() != 57670.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_open_all_lists() != 31971.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // openChunk and sealChunk share a parameter shape but have separate checksum functions, each
    // compared against its own constant.
    if (lib.uniffi_tasks_core_checksum_func_open_chunk() != 40063.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_open_password_entropy() != 29363.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_open_password_entropy_at() != 16651.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_open_recovery_vault_host() != 50623.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_parse_any_link() != 48562.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_pass_blind() != 38368.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_pass_finish() != 49192.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_password_locator() != 55485.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_phrase_locator() != 37827.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_read_key_file() != 56354.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_resume_invite_joins() != 19485.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_resume_joining() != 54001.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_seal_chunk() != 29215.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_sign_account_nonce_with_entropy() != 37913.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_sign_account_nonce_with_phrase() != 51198.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_sign_account_proof_with_phrase() != 11837.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_token_hash() != 46747.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_func_unlock_storage() != 27384.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // This is the last free-function check; write_key_file corresponds to writeKeyFile above.
    if (lib.uniffi_tasks_core_checksum_func_write_key_file() != 62219.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here the checks switch from free functions to methods grouped by object: invitejoin
    // first, then joininglist, then taskscore.
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_already_joined() != 56769.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_cancel() != 12399.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_cleaned_up() != 54324.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_commit_slot() != 1321.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_finish() != 48493.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_invite_open_signup_pass() != 62956.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_mailbox_id() != 61489.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_needs_cleanup() != 26364.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_relay_token() != 52781.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_relay_url() != 27328.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_signup_code() != 51146.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_step() != 43387.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_invitejoin_write_token() != 22323.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The joininglist methods are checked next, still in name order within the group.
    if (lib.uniffi_tasks_core_checksum_method_joininglist_cancel() != 43662.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_joininglist_join() != 41023.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_joininglist_join_over_cut_off() != 37597.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_joininglist_join_request() != 44574.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The taskscore methods form the longest run of checks and are listed in name order, so the
    // check for a given method can be found by its name.
    if (lib.uniffi_tasks_core_checksum_method_taskscore_active_devices() != 49272.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_add_attachment() != 1975.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_add_category() != 40015.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_add_recovery_device() != 8530.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_add_task() != 19446.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_admit_device() != 8067.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_apply_log() != 32203.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_apply_page() != 30669.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_apply_snapshot() != 31012.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_calendar_month() != 25171.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_categories() != 47730.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_category_task_count() != 54134.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_clear_removed_mark() != 56786.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_complete_task() != 1998.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_configure_relay() != 22226.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_confirm_ack_sent() != 23561.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_confirm_pushed() != 14167.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_confirm_revoked() != 20332.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_confirm_snapshot() != 47807.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_create_device_pairing() != 28479.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_create_invite() != 44568.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_default_due() != 428.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_delete_category() != 36025.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_delete_list() != 54818.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_delete_task() != 27645.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_device_key() != 58541.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_drop_invite() != 13683.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_export_snapshot() != 59007.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_files_to_restore() != 35136.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_files_to_sweep() != 55110.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_held_epochs() != 14270.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_install_epoch() != 58967.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_abandon() != 11333.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_admit() != 4679.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_held() != 385.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_mailbox_created() != 63621.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_payload() != 47714.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_registration() != 32723.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_seal_signup_pass() != 18909.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_invite_step() != 59066.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_join() != 4266.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_join_request() != 2316.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_join_request_device() != 27825.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_join_vault() != 54269.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_leave_list() != 51369.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_list_info() != 27853.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_log_high_water() != 53279.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_log_unechoed() != 15397.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_mark_removed() != 55653.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_mark_removed_by_vault() != 2860.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_members() != 24430.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_my_relay_member() != 61720.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_my_role() != 65396.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_new_token() != 43701.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_note_relay_snapshot_covers() != 586.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_open_invites() != 12750.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_code() != 28028.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_join_cancel() != 42145.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_join_finish() != 24308.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_join_pending() != 13079.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_join_start() != 61434.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_join_start_code() != 50357.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pairing_join_step() != 60830.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_pending_revokes() != 2433.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_recovery_devices() != 56758.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_relay_member() != 35404.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_relay_token() != 36244.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_remove_attachment() != 23482.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_remove_member() != 28128.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_removed() != 36205.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_rename_category() != 244.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_rename_list() != 22819.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_reopen_task() != 4935.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_replace_attachment_file() != 31447.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_restore_category() != 12234.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_restore_list() != 1254.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_restore_task() != 42023.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_restore_task_assignee() != 57812.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_retire_recovery_devices() != 37109.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_rotate_keys() != 24932.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_rotation_due() != 47175.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_sealing_epoch() != 18982.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_set_my_name() != 56132.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_set_role() != 16834.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_set_sync_paused() != 46188.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_set_task_assignee() != 54889.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_set_task_due() != 26538.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_snapshot_json() != 64165.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_swap_task_assignee() != 24220.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_sync_info() != 39985.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_sync_paused() != 10802.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_take_ack() != 47649.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_take_outbox() != 55079.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_take_snapshot() != 24836.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_task() != 27073.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_task_exists() != 12918.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_task_list() != 46353.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_transfer_owner() != 43292.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_unpair_device() != 23953.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_unpair_status() != 17128.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_update_task() != 5432.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_account() != 14317.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_account_deleted() != 57214.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_account_public_key() != 50532.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The vault_ methods of taskscore continue the same name order, so adding a method means
    // placing its check in sequence here.
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_add_passes() != 23418.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_answer() != 47470.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_clear_passes() != 26496.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_clear_request() != 10861.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_confirm_recovery() != 29848.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_create_recovery() != 4721.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_deleting_acks() != 50939.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_deleting_seen() != 46530.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_deletion() != 23985.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_devices() != 65139.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_final_log() != 9297.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_join_request() != 54946.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_list_recovery_seed() != 32941.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_lists() != 5017.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_map_device() != 36189.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_mark_group_done() != 39297.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_mark_group_unreachable() != 39700.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_mark_recovering() != 50415.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_mark_revoked() != 21513.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_note_device() != 3931.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_open_on() != 44372.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_open_recovery_list_host() != 55150.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_pass_count() != 44032.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_post_deleted() != 60771.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_post_deleting() != 59233.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_post_deleting_ack() != 29405.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_record_list() != 35219.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovering_devices() != 21327.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovery() != 53720.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovery_join_token() != 30068.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovery_rotation_due() != 24409.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovery_seed() != 46621.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovery_stale() != 64369.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_recovery_uploads() != 5784.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_remove_password() != 61393.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_request() != 12704.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_requests() != 49006.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_retired_deleted() != 52204.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_retired_locators() != 16642.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_set_account() != 517.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_set_deletion() != 37573.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_set_open_on() != 2943.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_set_password() != 9764.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_set_signup_code() != 47463.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_set_uploaded_blobs() != 38790.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_sign_account_nonce() != 24648.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_signup_code() != 33223.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_stale_deleted() != 37648.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_start_group() != 26413.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_start_unpair() != 38417.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_take_pass() != 1881.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_unpair_in_progress() != 33328.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_vault_uploaded_blobs() != 54051.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_method_taskscore_verify_tombstone() != 13550.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Constructors are checked last, with their own checksum functions separate from the methods
    // of the same object: start for invitejoin and joininglist, and create_list, open,
    // open_default_list and open_vault for taskscore.
    if (lib.uniffi_tasks_core_checksum_constructor_invitejoin_start() != 24776.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_constructor_joininglist_start() != 57212.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_constructor_taskscore_create_list() != 37464.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_constructor_taskscore_open() != 62468.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_tasks_core_checksum_constructor_taskscore_open_default_list() != 48035.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // If the function gets past this final check without throwing, every listed checksum matched;
    // the function returns Unit and records nothing.
    if (lib.uniffi_tasks_core_checksum_constructor_taskscore_open_vault() != 52401.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
public fun uniffiEnsureInitialized() {
    // Reading UniffiLib.INSTANCE and discarding it makes sure its holder has been initialized by
    // the time this returns. Any cost or failure tied to that initialization then happens here
    // rather than in the first wrapper call.
    UniffiLib.INSTANCE
}

/**
 * Runs block with the receiver, then calls destroy on it however block ends. Errors from destroy
 * are swallowed so they never replace block's outcome: if block returns 5 and destroy throws, the
 * caller still gets 5, and if block throws, that exception propagates. A null receiver is allowed:
 * block receives null and the safe call skips destroy.
 */
public inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
        try {
            block(this)
        } finally {
            // Catching Throwable here, not just Exception, keeps even an Error from destroy from
            // masking block's result or exception.
            try {
                // N.B. our implementation is on the nullable type `Disposable?`.
                this?.destroy()
            } catch (e: Throwable) {
                // swallow
            }
        }

/** Uses `java.lang.ref.Cleaner` when the runtime has it, and a JNA-based cleaner otherwise. */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Class.forName is used only as a probe; if the lookup succeeds, JavaLangRefCleaner is
        // chosen.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        // Only ClassNotFoundException selects the JNA-based cleaner; any other failure from the
        // probe or from either constructor propagates to the caller.
        UniffiJnaCleaner()
    }
