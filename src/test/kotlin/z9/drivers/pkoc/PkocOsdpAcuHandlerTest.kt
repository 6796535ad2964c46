/*
 * Drives PkocOsdpAcuHandler through onMfgRepPayload with frames that the Reader object builds the
 * way a reader sends them, and checks each Decision and RejectReason. Most tests first call issue
 * so that the handler holds a pending transaction for a reader key. They then send an auth
 * response from Reader.fields with one field changed or dropped, so that each change hits exactly
 * one rejection. The handler's state is read directly to confirm that ids are bound to one reader,
 * consumed once, and never left pending by a refused frame.
 */
package z9.drivers.pkoc

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_CARD_PRESENT_PAYLOAD
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_DIGITAL_SIGNATURE
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_ERROR
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_PROTOCOL_VERSION
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_READER_IDENTIFIER
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_TRANSACTION_ID
import z9.drivers.pkoc.PkocOsdp.TLV_TAG_UNCOMPRESSED_PUBLIC_KEY
import z9.drivers.pkoc.PkocOsdpAcuHandler.Decision
import z9.drivers.pkoc.PkocOsdpAcuHandler.RejectReason

/** A reader's P-256 key pair, as a card holds it. */
internal fun newKeyPair(): KeyPair =
    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

/** The reader's frames, built as a reader sends them. */
internal object Reader {
    // One key pair serves the whole run and is shared with PkocPartsTest, so every good response
    // carries the same public key.
    val keys = newKeyPair()
    val publicKey = keys.public as ECPublicKey

    fun cardPresent(inner: ByteArray = PkocTlv.encode(TLV_TAG_PROTOCOL_VERSION, byteArrayOf(0x01, 0x00))): ByteArray =
        PkocOsdp.buildFrame(PkocOsdp.CARD_PRESENT, PkocTlv.encode(TLV_TAG_CARD_PRESENT_PAYLOAD, inner))

    /** The TLVs of a good AUTH_RESPONSE for [txnId]; a test changes or drops some before [authResponse]. */
    fun fields(txnId: ByteArray): MutableMap<Byte, ByteArray> = linkedMapOf(
        TLV_TAG_UNCOMPRESSED_PUBLIC_KEY to PkocCredential.toUncompressed(publicKey),
        TLV_TAG_DIGITAL_SIGNATURE to PkocCredential.sign(txnId, keys.private as ECPrivateKey),
        TLV_TAG_TRANSACTION_ID to txnId,
    )

    fun authResponse(fields: Map<Byte, ByteArray>, header: PkocOsdp.MultipartHeader? = null): ByteArray {
        // The linked map keeps insertion order, so the TLVs go out in the order fields lists them.
        val tlvs = PkocTlv.encodeMultiple(*fields.toList().toTypedArray())
        // The default header describes one complete part: the total and the fragment length both
        // equal the TLV byte count, at offset 0.
        val hdr = header ?: PkocOsdp.MultipartHeader(tlvs.size, 0, tlvs.size)
        return PkocOsdp.buildFrame(PkocOsdp.AUTH_RESPONSE, PkocOsdp.buildMultipartHeader(hdr) + tlvs)
    }
}

class PkocOsdpAcuHandlerTest {
    /**
     * The clock is fixed, so expiry happens only where a test passes a later time.
     */
    private val now = 1_000_000L
    private val handler = PkocOsdpAcuHandler(64)

    /**
     * Returns the 32-byte id from a card-present, and fails the test if the decision is anything
     * else.
     */
    private fun issue(readerKey: Long = 1L, handler: PkocOsdpAcuHandler = this.handler): ByteArray =
        assertIs<Decision.IssueAuthRequest>(handler.onMfgRepPayload(readerKey, Reader.cardPresent(), now)).transactionId

    private fun rejectOf(payload: ByteArray, readerKey: Long = 1L, at: Long = now): RejectReason =
        assertIs<Decision.Reject>(handler.onMfgRepPayload(readerKey, payload, at)).reason

    @Test
    fun cardPresentIssuesTransactionIdForThatReader() {
        val txnId = issue(readerKey = 5L)
        assertEquals(32, txnId.size)
        // The wrong reader's attempt fails and, as the next line proves, leaves the id unconsumed.
        assertFalse(handler.state.validateAndConsume(6L, txnId, now))
        assertTrue(handler.state.validateAndConsume(5L, txnId, now))
    }

    @Test
    fun authRequestFrameReadsBack() {
        val txnId = ByteArray(32) { it.toByte() }
        for (readerId in listOf(null, byteArrayOf(9, 8, 7))) {
            val frame = PkocOsdp.parseFrame(handler.buildAuthRequestPayload(txnId, readerId))!!
            assertEquals(PkocOsdp.AUTH_REQUEST, frame.commandCode)
            val header = PkocOsdp.parseMultipartHeader(frame.body)!!
            // The header takes the first 6 bytes, and both its total and its fragment length count
            // everything after it.
            assertEquals(PkocOsdp.MultipartHeader(frame.body.size - 6, 0, frame.body.size - 6), header)
            // Two zero bytes sit between the header and the TLVs, so TLV decoding starts at offset
            // 8.
            assertContentEquals(byteArrayOf(0, 0), frame.body.copyOfRange(6, 8))
            val tlvs = PkocTlv.decodeAll(frame.body.copyOfRange(8, frame.body.size))
            assertContentEquals(byteArrayOf(0x01, 0x00), tlvs[TLV_TAG_PROTOCOL_VERSION])
            assertContentEquals(txnId, tlvs[TLV_TAG_TRANSACTION_ID])
            // Without a reader id the TLV is absent, so both sides compare as null.
            assertEquals(readerId?.toList(), tlvs[TLV_TAG_READER_IDENTIFIER]?.toList())
        }
    }

    @Test
    fun authResponseVerifiesAndCutsCredentialBits() {
        for (bits in listOf(64, 75, 128)) {
            val handler = PkocOsdpAcuHandler(bits)
            val txnId = issue(handler = handler)
            val verified = assertIs<Decision.Verified>(handler.onMfgRepPayload(1L, Reader.authResponse(Reader.fields(txnId)), now))
            assertContentEquals(txnId, verified.transactionId)
            assertContentEquals(PkocCredential.toUncompressed(Reader.publicKey), verified.publicKeyUncompressed)
            // The credential size is the bit count rounded up to whole bytes: 64 gives 8, 75 gives
            // 10, and 128 gives 16.
            assertEquals((bits + 7) / 8, verified.truncatedCredBits.size)
            // The credential is the key's X coordinate mod 2^bits, read as an unsigned big-endian
            // number. For 75 bits, the top 5 bits of the first of 10 bytes are zero.
            assertEquals(Reader.publicKey.w.affineX.mod(BigInteger.TWO.pow(bits)), BigInteger(1, verified.truncatedCredBits))
        }
    }

    @Test
    fun otherReaderMessages() {
        // A transaction refresh is ignored, while a next-transaction is actively refused.
        assertEquals(Decision.Ignored(PkocOsdp.TRANSACTION_REFRESH), handler.onMfgRepPayload(1L, PkocOsdp.buildFrame(PkocOsdp.TRANSACTION_REFRESH), now))
        assertEquals(RejectReason.UnsupportedCommand, rejectOf(PkocOsdp.buildFrame(PkocOsdp.NEXT_TRANSACTION)))
        val errorTlv = PkocTlv.encode(TLV_TAG_ERROR, byteArrayOf(0x01, 0x7F))
        val withHeader = PkocOsdp.buildMultipartHeader(PkocOsdp.MultipartHeader(4, 0, 4)) + errorTlv
        // The error TLV is found whether or not a multipart header precedes it, and its value
        // shows up in the detail as spaced hex bytes.
        for (body in listOf(withHeader, errorTlv)) {
            assertEquals(
                Decision.Reject(RejectReason.ReaderError, "0x01 0x7F"),
                handler.onMfgRepPayload(1L, PkocOsdp.buildFrame(PkocOsdp.READER_ERROR, body), now),
            )
        }
        // A READER_ERROR whose only TLV has another tag is still rejected, with a fixed detail.
        assertEquals(
            Decision.Reject(RejectReason.ReaderError, "no error TLV"),
            handler.onMfgRepPayload(1L, PkocOsdp.buildFrame(PkocOsdp.READER_ERROR, PkocTlv.encode(0x01, byteArrayOf(2))), now),
        )
    }

    @Test
    fun malformedFramesAndCardPresentBodiesAreRejected() {
        assertEquals(RejectReason.MalformedFrame, rejectOf(byteArrayOf(0x1a, 0x90.toByte(), 0x22, 0xE0.toByte(), 0)))
        assertEquals(RejectReason.MalformedFrame, rejectOf(byteArrayOf(0x1a, 0x90.toByte(), 0x21)))
        val version = PkocTlv.encode(TLV_TAG_PROTOCOL_VERSION, byteArrayOf(0x01, 0x00))
        // A protocol-version TLV that is not wrapped in the card-present TLV is refused as
        // malformed.
        assertEquals(RejectReason.MalformedFrame, rejectOf(PkocOsdp.buildFrame(PkocOsdp.CARD_PRESENT, version)))
        assertEquals(RejectReason.MalformedFrame, rejectOf(PkocOsdp.buildFrame(PkocOsdp.CARD_PRESENT, byteArrayOf(0xFC.toByte(), 5, 0x5C))))
        // A card-present payload that lacks the version TLV, or carries version bytes 02 00
        // instead of 01 00, is refused as an unsupported version rather than as malformed.
        assertEquals(RejectReason.UnsupportedProtocolVersion, rejectOf(Reader.cardPresent(PkocTlv.encode(TLV_TAG_TRANSACTION_ID, ByteArray(32)))))
        assertEquals(RejectReason.UnsupportedProtocolVersion, rejectOf(Reader.cardPresent(PkocTlv.encode(TLV_TAG_PROTOCOL_VERSION, byteArrayOf(0x02, 0x00)))))
        // None of the refused card-presents left a pending transaction behind.
        assertEquals(0, handler.state.size())
    }

    @Test
    fun authResponseFaultsAreRejected() {
        val tooShort = PkocOsdp.buildFrame(PkocOsdp.AUTH_RESPONSE, ByteArray(5))
        // Five bytes are too few to hold the 6-byte multipart header.
        assertEquals(RejectReason.MalformedFrame, rejectOf(tooShort))
        // One header claims a 100-byte fragment of a 200-byte total. The other puts a 100-byte
        // fragment at offset 100 of a 100-byte total. Both are malformed even though the TLVs are
        // good.
        for (header in listOf(PkocOsdp.MultipartHeader(200, 0, 100), PkocOsdp.MultipartHeader(100, 100, 100))) {
            assertEquals(RejectReason.MalformedFrame, rejectOf(Reader.authResponse(Reader.fields(issue()), header)))
        }

        // Each call issues a fresh transaction for reader 1, so only the applied change can cause
        // the reject.
        fun rejectWith(change: MutableMap<Byte, ByteArray>.() -> Unit) = rejectOf(Reader.authResponse(Reader.fields(issue()).apply(change)))
        assertEquals(RejectReason.MissingPublicKey, rejectWith { remove(TLV_TAG_UNCOMPRESSED_PUBLIC_KEY) })
        // An uncompressed P-256 key is 65 bytes: 0x04, then X and Y. This cut leaves 64.
        assertEquals(RejectReason.InvalidPublicKey, rejectWith { put(TLV_TAG_UNCOMPRESSED_PUBLIC_KEY, getValue(TLV_TAG_UNCOMPRESSED_PUBLIC_KEY).copyOf(64)) })
        // 0x02 is the compressed-point prefix, and it is refused even though the coordinates are
        // intact.
        assertEquals(RejectReason.InvalidPublicKey, rejectWith { getValue(TLV_TAG_UNCOMPRESSED_PUBLIC_KEY)[0] = 0x02 })
        // Adding one to the last byte of Y moves the point off the curve.
        assertEquals(RejectReason.InvalidPublicKey, rejectWith { getValue(TLV_TAG_UNCOMPRESSED_PUBLIC_KEY).let { it[64] = (it[64] + 1).toByte() } })
        assertEquals(RejectReason.MissingSignature, rejectWith { remove(TLV_TAG_DIGITAL_SIGNATURE) })
        // A 63-byte signature counts as missing, not as one that fails verification.
        assertEquals(RejectReason.MissingSignature, rejectWith { put(TLV_TAG_DIGITAL_SIGNATURE, getValue(TLV_TAG_DIGITAL_SIGNATURE).copyOf(63)) })
        assertEquals(RejectReason.MissingTransactionId, rejectWith { remove(TLV_TAG_TRANSACTION_ID) })
        // A well-formed signature over the right id, made by a different key, passes parsing and
        // fails only at verification.
        assertEquals(RejectReason.SignatureVerificationFailed, rejectWith { put(TLV_TAG_DIGITAL_SIGNATURE, PkocCredential.sign(getValue(TLV_TAG_TRANSACTION_ID), newKeyPair().private as ECPrivateKey)) })

        // Reader 1 holds its own pending id here, so the next reject is for using reader 2's id,
        // not for having none.
        issue()
        val otherReaders = issue(readerKey = 2L)
        assertEquals(RejectReason.TransactionMismatchOrReplay, rejectOf(Reader.authResponse(Reader.fields(otherReaders))))
        val expiring = issue()
        val ttl = handler.state.ttlMs
        // One millisecond past the TTL is already too late.
        assertEquals(RejectReason.TransactionMismatchOrReplay, rejectOf(Reader.authResponse(Reader.fields(expiring)), at = now + ttl + 1))
        val answer = Reader.authResponse(Reader.fields(issue()))
        assertIs<Decision.Verified>(handler.onMfgRepPayload(1L, answer, now))
        // The identical frame that was accepted one line earlier is now refused, because its
        // transaction was consumed.
        assertEquals(RejectReason.TransactionMismatchOrReplay, rejectOf(answer))
    }

    @Test
    fun badArgumentsAreRefused() {
        // 96 is refused, while 64, 75 and 128 are accepted above.
        assertFailsWith<IllegalArgumentException> { PkocOsdpAcuHandler(96) }
        // Transaction ids must be 32 bytes, the size that issue returns.
        assertFailsWith<IllegalArgumentException> { handler.buildAuthRequestPayload(ByteArray(31)) }
    }
}
