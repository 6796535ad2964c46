/*
 * Checks the pieces under the handler one at a time: raw ECDSA signing and verification,
 * credential-bit extraction, the TLV codec, frame and multipart-header round trips, and
 * PkocTransactionState's issue, consume and expiry rules. Signing uses the Reader object's shared
 * key pair. The state tests set the clock by hand, so each result follows from the issue times and
 * a TTL of 30_000.
 */
package z9.drivers.pkoc

import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PkocPartsTest {
    private val privateKey = Reader.keys.private as ECPrivateKey

    @Test
    fun credentialSignsAndVerifiesRawSignatures() {
        val data = ByteArray(32) { it.toByte() }
        // Enough signatures that some r or s starts with a high bit.
        repeat(40) {
            val raw = PkocCredential.sign(data, privateKey)
            // The raw form holds r and s at 32 bytes each, so its size stays 64 even where DER
            // would add a leading zero byte to a high-bit value.
            assertEquals(64, raw.size)
            assertTrue(PkocCredential.verify(data, raw, Reader.publicKey))
            // Appending one byte changes the message, so the same signature must fail.
            assertFalse(PkocCredential.verify(data + 1, raw, Reader.publicKey))
        }
        val der = Signature.getInstance("SHA256withECDSA").apply { initSign(privateKey); update(data) }.sign()
        // The provider's signature is DER-encoded, and stripping it to the raw 64-byte form gives
        // what verify accepts.
        assertTrue(PkocCredential.verify(data, PkocCredential.stripAsn1Signature(der), Reader.publicKey))
    }

    @Test
    fun credentialBitsKeepLeadingZerosAndRefuseOtherLengths() {
        // X is 2^200 plus 2^56 minus 1, so bit 200 is set, the low 56 bits are all ones, and bits
        // 56 to 199 are zero. Y is one, and the expected bytes depend on X alone.
        val x = BigInteger.ONE.shiftLeft(200).add(BigInteger.ONE.shiftLeft(56).subtract(BigInteger.ONE))
        val key = KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(x, BigInteger.ONE), Reader.publicKey.params)) as ECPublicKey
        for (bits in listOf(64, 75, 128)) {
            val cred = PkocCredential.extract(key, bits)
            // At every width, the low 56 bits give seven 0xFF bytes and the rest is kept as
            // leading zero bytes: 1 for 64 bits, 3 for 75, and 9 for 128.
            assertContentEquals(ByteArray((bits + 7) / 8 - 7) + ByteArray(7) { -1 }, cred)
        }
        assertFailsWith<IllegalArgumentException> { PkocCredential.extract(Reader.publicKey, 256) }
    }

    @Test
    fun tlvRoundTrip() {
        val a = byteArrayOf(1, 2, 3)
        val b = ByteArray(200) { it.toByte() }
        // Encoding is the tag, one length byte, then the value.
        assertContentEquals(byteArrayOf(0x4C, 3, 1, 2, 3), PkocTlv.encode(0x4C, a))
        // A 200-byte value checks that a length byte above 127 is read back as unsigned.
        val decoded = PkocTlv.decodeAll(PkocTlv.encodeMultiple(0x4C.toByte() to a, 0x9E.toByte() to b))
        assertEquals(setOf<Byte>(0x4C, 0x9E.toByte()), decoded.keys)
        assertContentEquals(a, decoded[0x4C])
        assertContentEquals(b, decoded[0x9E.toByte()])
    }

    @Test
    fun tlvDecodeRules() {
        val repeated = PkocTlv.encodeMultiple(0x4C.toByte() to byteArrayOf(1), 0x4C.toByte() to byteArrayOf(2))
        // When a tag repeats, the later value wins.
        assertContentEquals(byteArrayOf(2), PkocTlv.decodeAll(repeated)[0x4C])
        // The 0x4C TLV declares 4 bytes but only 1 follows. Decoding keeps the complete 0x5C TLV
        // and drops the cut one without throwing.
        val truncated = PkocTlv.decodeAll(PkocTlv.encode(0x5C, byteArrayOf(1, 0)) + byteArrayOf(0x4C, 4, 9))
        assertEquals(listOf<Byte>(0x5C), truncated.keys.toList())
        // A length must fit in its single byte, so a 256-byte value is refused.
        assertFailsWith<IllegalArgumentException> { PkocTlv.encode(0x4C, ByteArray(256)) }
    }

    @Test
    fun frameAndMultipartHeaderRoundTrip() {
        val body = byteArrayOf(5, 6, 7)
        assertEquals(PkocOsdp.Frame(PkocOsdp.AUTH_RESPONSE, body), PkocOsdp.parseFrame(PkocOsdp.buildFrame(PkocOsdp.AUTH_RESPONSE, body)))
        // A frame built with no body parses back with an empty body.
        assertEquals(PkocOsdp.Frame(PkocOsdp.TRANSACTION_REFRESH, ByteArray(0)), PkocOsdp.parseFrame(PkocOsdp.buildFrame(PkocOsdp.TRANSACTION_REFRESH)))
        val header = PkocOsdp.MultipartHeader(0x1234, 0, 0x0201)
        val bytes = PkocOsdp.buildMultipartHeader(header)
        // Each of the three fields is 16-bit little-endian, making 6 bytes in all.
        assertContentEquals(byteArrayOf(0x34, 0x12, 0, 0, 0x01, 0x02), bytes)
        // Bytes after the 6-byte header are ignored, and fewer than 6 bytes give null.
        assertEquals(header, PkocOsdp.parseMultipartHeader(bytes + 9))
        assertNull(PkocOsdp.parseMultipartHeader(bytes.copyOf(5)))
    }

    @Test
    fun transactionIsConsumedOnce() {
        val state = PkocTransactionState()
        val txnId = byteArrayOf(1, 2, 3)
        assertTrue(state.issue(1L, txnId, 1000))
        // Changing the caller's array after issue leaves the stored id unchanged, and the next
        // line matches by content, not identity.
        txnId[0] = 9
        assertTrue(state.validateAndConsume(1L, byteArrayOf(1, 2, 3), 1000))
        assertFalse(state.validateAndConsume(1L, byteArrayOf(1, 2, 3), 1000))
    }

    @Test
    fun transactionStateRules() {
        val state = PkocTransactionState(30_000)
        val id = byteArrayOf(7)
        state.issue(1L, id, 1000)
        // Issued at 1000 with a TTL of 30_000, the id is still good at exactly 31_000 and expired
        // at 31_001.
        assertTrue(state.validateAndConsume(1L, id, 31_000))
        state.issue(1L, id, 1000)
        assertFalse(state.validateAndConsume(1L, id, 31_001))

        state.issue(1L, id, 1000)
        assertFalse(state.validateAndConsume(1L, byteArrayOf(8), 1000))
        // A wrong id fails but leaves the pending entry in place.
        assertEquals(1, state.size())
        // A time before the issue time fails, and afterwards no entry remains.
        assertFalse(state.validateAndConsume(1L, id, 999))
        assertEquals(0, state.size())

        // An empty id is refused at issue, so it can never validate.
        assertFalse(state.issue(1L, ByteArray(0), 1000))
        assertFalse(state.validateAndConsume(1L, ByteArray(0), 1000))

        state.issue(1L, id, 1000)
        state.issue(1L, byteArrayOf(8), 1000)
        // Issuing again for reader 1 replaces its earlier id.
        assertFalse(state.validateAndConsume(1L, id, 1000))
        assertTrue(state.validateAndConsume(1L, byteArrayOf(8), 1000))

        state.issue(1L, id, 1000)
        state.issue(2L, id, 20_000)
        state.issue(3L, id, 60_000)
        // At 40_000, reader 1's entry is 39_000 old and expires, and reader 2's is 20_000 old and
        // stays. Reader 3's entry, issued after the given time, is dropped too, matching the
        // earlier-time rule.
        state.evictExpired(40_000)
        assertEquals(1, state.size())
        assertTrue(state.validateAndConsume(2L, id, 40_000))
    }
}
