package z9.drivers.pkoc

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec

/**
 * Drives one PKOC OSDP transaction per [handleCardPresent] -> [handleAuthResponse] pair.
 * Stateless across pairs except for the [PkocTransactionState] passed in.
 *
 * The interface is bytes-in / [Decision]-out. The caller hands this class a PKOC OSDP
 * payload and gets back a [Decision]:
 *  - [Decision.IssueAuthRequest] -> a transaction id was issued; send an auth request.
 *  - [Decision.Verified] -> the credential was presented and verified.
 *  - [Decision.Reject] -> rejected, with a reason.
 *  - [Decision.Ignored] -> no action required (e.g., 0xE4).
 */
class PkocOsdpAcuHandler(
    /** Credential length in bits used to truncate the extracted credential: 64, 75, or 128. */
    val credBitLength: Int,
    val state: PkocTransactionState = PkocTransactionState(),
    /** Random source for the 32-byte transaction id. Injectable for tests. */
    private val random: SecureRandom = SecureRandom(),
) {

    init {
        // Any other length fails construction with IllegalArgumentException.
        require(credBitLength == 64 || credBitLength == 75 || credBitLength == 128) {
            "credBitLength must be 64, 75, or 128"
        }
    }

    /**
     * Outcome of [onMfgRepPayload].
     */
    sealed class Decision {
        /**
         * A transaction id was issued; the reader should now be sent an auth request carrying
         * [transactionId].
         */
        data class IssueAuthRequest(val transactionId: ByteArray) : Decision()

        /** Both signature and id were validated. */
        data class Verified(
            val publicKeyUncompressed: ByteArray,
            val truncatedCredBits: ByteArray,
            val transactionId: ByteArray,
        ) : Decision()

        /** Rejected: malformed input or failed policy (replay, signature, no key, etc.). */
        data class Reject(val reason: RejectReason, val detail: String? = null) : Decision()

        /** Parsed fine but action is not required. */
        data class Ignored(val commandCode: Byte) : Decision()
    }

    enum class RejectReason {
        MalformedFrame,
        UnsupportedCommand,
        UnsupportedProtocolVersion,
        MissingPublicKey,
        InvalidPublicKey,
        MissingSignature,
        MissingTransactionId,
        TransactionMismatchOrReplay,
        SignatureVerificationFailed,
        ReaderError,
        RandomFailed,
    }

    /**
     * Process a PKOC OSDP payload arriving from `MFG_REP` and return the next step.
     *
     * [payload] starts at the OUI byte. [readerKey] is the per-reader key for
     * [PkocTransactionState] isolation.
     */
    fun onMfgRepPayload(
        readerKey: Long,
        payload: ByteArray,
        nowMs: Long,
    ): Decision {
        val frame = PkocOsdp.parseFrame(payload)
            ?: return Decision.Reject(
                RejectReason.MalformedFrame,
                "not a PKOC OSDP frame (bad OUI or too short)",
            )

        return when (frame.commandCode) {
            PkocOsdp.CARD_PRESENT -> handleCardPresent(readerKey, frame.body, nowMs)
            PkocOsdp.AUTH_RESPONSE -> handleAuthResponse(readerKey, frame.body, nowMs)
            // 0xE4 is recognised but needs no action. It is neither rejected nor forwarded.
            PkocOsdp.TRANSACTION_REFRESH -> Decision.Ignored(frame.commandCode)
            PkocOsdp.READER_ERROR -> handleReaderError(readerKey, frame.body)
            else -> Decision.Reject(
                RejectReason.UnsupportedCommand,
                "unexpected PKOC command code 0x${(frame.commandCode.toInt() and 0xFF).toString(16)}",
            )
        }
    }

    /**
     * Build the complete PKOC frame (command 0xE1) for the auth request.
     */
    fun buildAuthRequestPayload(transactionId: ByteArray, readerId: ByteArray? = null): ByteArray {
        require(transactionId.size == TXN_ID_LEN) { "transactionId must be 32 bytes" }
        val tlvs = mutableListOf<ByteArray>()
        tlvs += PkocTlv.encode(PkocOsdp.TLV_TAG_PROTOCOL_VERSION, PROTOCOL_VERSION_1_0)
        tlvs += PkocTlv.encode(PkocOsdp.TLV_TAG_TRANSACTION_ID, transactionId)
        if (readerId != null) {
            tlvs += PkocTlv.encode(PkocOsdp.TLV_TAG_READER_IDENTIFIER, readerId)
        }

        // TLVs are concatenated in list order: protocol version, transaction id, then the reader
        // id if one was given.
        var tlvBytes = byteArrayOf()
        for (tlv in tlvs) tlvBytes += tlv

        // Single fragment: two zero bytes followed by the TLVs, behind a multipart header
        // that covers the whole fragment.
        val subCmd = byteArrayOf(0x00, 0x00)
        val fragment = subCmd + tlvBytes
        // The header declares total = fragment length = fragment.size at offset 0. This is the
        // single-fragment shape that the response check also demands.
        val multipart = PkocOsdp.buildMultipartHeader(
            PkocOsdp.MultipartHeader(fragment.size, 0, fragment.size),
        )
        return PkocOsdp.buildFrame(PkocOsdp.AUTH_REQUEST, multipart + fragment)
    }

    private fun handleCardPresent(
        readerKey: Long,
        body: ByteArray,
        nowMs: Long,
    ): Decision {
        // The first body byte must be the 0xFC tag. A body that starts correctly but does not
        // decode is rejected separately below.
        if (body.isEmpty() || body[0] != PkocOsdp.TLV_TAG_CARD_PRESENT_PAYLOAD) {
            return Decision.Reject(RejectReason.MalformedFrame, "CARD_PRESENT missing 0xFC outer TLV")
        }
        val outer = PkocTlv.decodeAll(body)
        val inner = outer[PkocOsdp.TLV_TAG_CARD_PRESENT_PAYLOAD]
            ?: return Decision.Reject(RejectReason.MalformedFrame, "CARD_PRESENT outer 0xFC TLV did not parse")

        val innerTlvs = PkocTlv.decodeAll(inner)
        val proto = innerTlvs[PkocOsdp.TLV_TAG_PROTOCOL_VERSION]
        if (proto == null) {
            return Decision.Reject(RejectReason.UnsupportedProtocolVersion, "CARD_PRESENT missing protocol version TLV")
        }
        if (!proto.contentEquals(PROTOCOL_VERSION_1_0)) {
            return Decision.Reject(
                RejectReason.UnsupportedProtocolVersion,
                "expected 0x01 0x00, got ${proto.joinToString(" ") { "0x%02X".format(it) }}",
            )
        }

        // A fresh 32-byte id is recorded in state under this reader before the auth request is
        // returned. The response can then be matched against it.
        val txnId = ByteArray(TXN_ID_LEN)
        random.nextBytes(txnId)
        state.issue(readerKey, txnId, nowMs)
        return Decision.IssueAuthRequest(txnId)
    }

    private fun handleAuthResponse(
        readerKey: Long,
        body: ByteArray,
        nowMs: Long,
    ): Decision {
        val mfHeader = PkocOsdp.parseMultipartHeader(body)
            ?: return Decision.Reject(RejectReason.MalformedFrame, "AUTH_RESPONSE multipart header truncated")

        // Only single-fragment responses are handled.
        if (mfHeader.totalPayloadSize != mfHeader.fragmentLength || mfHeader.offsetInRequest != 0) {
            return Decision.Reject(
                RejectReason.MalformedFrame,
                "multipart fragmentation not supported (total=${mfHeader.totalPayloadSize}, frag=${mfHeader.fragmentLength}, off=${mfHeader.offsetInRequest})",
            )
        }

        // TLVs follow the 6-byte multipart header.
        val tlvBytes = body.copyOfRange(6, body.size)
        val tlvs = PkocTlv.decodeAll(tlvBytes)

        val pubKeyUncompressed = tlvs[PkocOsdp.TLV_TAG_UNCOMPRESSED_PUBLIC_KEY]
            ?: return Decision.Reject(RejectReason.MissingPublicKey, "no 0x5A TLV")
        // 65 bytes is the 0x04 prefix plus a 32-byte X and a 32-byte Y coordinate.
        if (pubKeyUncompressed.size != UNCOMPRESSED_PUBKEY_LEN || pubKeyUncompressed[0] != 0x04.toByte()) {
            return Decision.Reject(
                RejectReason.InvalidPublicKey,
                "expected 65-byte 0x04||X||Y, got ${pubKeyUncompressed.size} bytes" +
                    (if (pubKeyUncompressed.isNotEmpty()) " starting 0x%02X".format(pubKeyUncompressed[0]) else ""),
            )
        }

        val sigRaw = tlvs[PkocOsdp.TLV_TAG_DIGITAL_SIGNATURE]
            ?: return Decision.Reject(RejectReason.MissingSignature, "no 0x9E TLV")
        // 64 bytes is a 32-byte R followed by a 32-byte S. A wrong length is reported as
        // MissingSignature, not as a verification failure.
        if (sigRaw.size != RAW_SIG_LEN) {
            return Decision.Reject(
                RejectReason.MissingSignature,
                "expected 64-byte raw R||S signature, got ${sigRaw.size}",
            )
        }

        val txnId = tlvs[PkocOsdp.TLV_TAG_TRANSACTION_ID]
            ?: return Decision.Reject(RejectReason.MissingTransactionId, "AUTH_RESPONSE missing 0x4C transaction-id TLV")

        // The transaction id is checked against state before any EC key parsing or signature work.
        // An unknown, replayed or other-reader id is therefore rejected without that cost, and the
        // check happens even when the signature later fails.
        if (!state.validateAndConsume(readerKey, txnId, nowMs)) {
            return Decision.Reject(
                RejectReason.TransactionMismatchOrReplay,
                "txn not in state (no issue, wrong reader, expired, or already consumed)",
            )
        }

        val pub = parseUncompressedP256(pubKeyUncompressed)
            ?: return Decision.Reject(RejectReason.InvalidPublicKey, "uncompressed point did not parse to a valid P-256 key")

        // The reader signs the transaction id it sent back. Because that id has just matched state
        // for this reader, a valid signature binds the key to the id issued here.
        val ok = try {
            PkocCredential.verify(txnId, sigRaw, pub)
        } catch (t: Throwable) {
            return Decision.Reject(RejectReason.SignatureVerificationFailed, "verify threw: ${t.message}")
        }
        if (!ok) {
            return Decision.Reject(RejectReason.SignatureVerificationFailed, "ECDSA verify returned false")
        }

        val cred = PkocCredential.extract(pub, credBitLength)
        // The key is returned exactly as received, alongside the credential bits cut to
        // credBitLength.
        return Decision.Verified(pubKeyUncompressed, cred, txnId)
    }

    private fun handleReaderError(readerKey: Long, body: ByteArray): Decision {
        val mfHeader = PkocOsdp.parseMultipartHeader(body)
        // When a multipart header parses, its 6 bytes are skipped. Otherwise the whole body is
        // read as TLVs.
        val tlvStart = if (mfHeader != null) 6 else 0
        // An empty remainder yields an empty map, so the reject detail becomes "no error TLV".
        val tlvs = if (tlvStart < body.size) PkocTlv.decodeAll(body.copyOfRange(tlvStart, body.size)) else emptyMap()
        val errTlv = tlvs[PkocOsdp.TLV_TAG_ERROR]
        val detail = errTlv?.joinToString(" ") { "0x%02X".format(it) } ?: "no error TLV"
        return Decision.Reject(RejectReason.ReaderError, detail)
    }

    private fun parseUncompressedP256(uncompressed: ByteArray): ECPublicKey? {
        return try {
            val params = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }.getParameterSpec(ECParameterSpec::class.java)
            // Bytes 1..32 are X and bytes 33..64 are Y. Signum 1 reads them as unsigned
            // big-endian, so a high first bit cannot make the coordinate negative.
            val x = BigInteger(1, uncompressed.copyOfRange(1, 33))
            val y = BigInteger(1, uncompressed.copyOfRange(33, 65))
            // KeyFactory takes a point off the curve as it is, so y^2 = x^3 + ax + b (mod p) is
            // checked here.
            val p = (params.curve.field as ECFieldFp).p
            val rhs = x.pow(3).add(params.curve.a.multiply(x)).add(params.curve.b)
            if (x >= p || y >= p || y.pow(2).subtract(rhs).mod(p).signum() != 0) return null
            val point = ECPoint(x, y)
            val keySpec = ECPublicKeySpec(point, params)
            KeyFactory.getInstance("EC").generatePublic(keySpec) as ECPublicKey
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        const val TXN_ID_LEN = 32
        const val UNCOMPRESSED_PUBKEY_LEN = 65
        const val RAW_SIG_LEN = 64

        /** Protocol version value that is supported. */
        val PROTOCOL_VERSION_1_0 = byteArrayOf(0x01, 0x00)
    }
}
