/*
 * Converts P-256 public keys and ECDSA signatures between Java's key and DER forms and fixed-width
 * raw byte arrays. extract keeps the low bits of the X coordinate, and toUncompressed lays out
 * both coordinates. sign and verify work with 64-byte r‖s signatures and convert to or from DER
 * around the JCA Signature calls. Every result passes through stripLeadingZeros, which fixes its
 * width.
 */
package z9.drivers.pkoc

import java.math.BigInteger
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

/**
 * PKOC P-256 credential helpers.
 */
object PkocCredential {

    fun extract(publicKey: ECPublicKey, bitLength: Int): ByteArray {
        require(bitLength == 64 || bitLength == 75 || bitLength == 128) { "Only 64, 75, or 128 bits are supported" }
        var x = publicKey.w.affineX
        // The mask keeps the low bitLength bits of X; for 75 this is 2^75−1, and the result width
        // is (75+7)/8 = 10 bytes.
        val mask = BigInteger.ONE.shiftLeft(bitLength).subtract(BigInteger.ONE)
        x = x.and(mask)
        return stripLeadingZeros(x.toByteArray(), (bitLength + 7) / 8)
    }

    fun toUncompressed(publicKey: ECPublicKey): ByteArray {
        val x = stripLeadingZeros(publicKey.w.affineX.toByteArray(), 32)
        val y = stripLeadingZeros(publicKey.w.affineY.toByteArray(), 32)
        // The result is 65 bytes: the 0x04 prefix, then X and then Y, each padded to 32 bytes.
        return byteArrayOf(0x04.toByte()) + x + y
    }

    fun sign(data: ByteArray, privateKey: ECPrivateKey): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey)
        sig.update(data)
        // The JCA returns a DER SEQUENCE, which is turned into a 64-byte r‖s array here.
        return stripAsn1Signature(sig.sign())
    }

    fun verify(data: ByteArray, signature: ByteArray, publicKey: ECPublicKey): Boolean {
        val asn1 = wrapRawSignatureAsAsn1(signature)
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(publicKey)
        sig.update(data)
        return sig.verify(asn1)
    }

    fun stripAsn1Signature(signature: ByteArray): ByteArray {
        // A 64-byte input is taken to be raw r‖s already and is returned unchanged.
        if (signature.size == 64) return signature
        // This reads the DER layout 30 len 02 rLen r 02 sLen s; with rLen 33, sLen is read at
        // index 38.
        val rLen = signature[3].toInt()
        val sLen = signature[5 + rLen].toInt()
        val r = stripLeadingZeros(signature.copyOfRange(4, 4 + rLen), 32)
        val s = stripLeadingZeros(signature.copyOfRange(6 + rLen, 6 + rLen + sLen), 32)
        return r + s
    }

    private fun wrapRawSignatureAsAsn1(raw: ByteArray): ByteArray {
        // Leading zero bytes are removed before each value is written as an INTEGER with tag 0x02.
        val r = raw.copyOfRange(0, 32).dropWhile { it == 0.toByte() }.toByteArray()
        val s = raw.copyOfRange(32, 64).dropWhile { it == 0.toByte() }.toByteArray()
        val rEnc = byteArrayOf(0x02.toByte()) + r.size.toByte() + r
        val sEnc = byteArrayOf(0x02.toByte()) + s.size.toByte() + s
        val seqLen = (rEnc.size + sEnc.size).toByte()
        return byteArrayOf(0x30.toByte(), seqLen) + rEnc + sEnc
    }

    /**
     * Drops at most one leading zero byte, then left-pads with zeros; a 31-byte value gets offset
     * 1.
     */
    private fun stripLeadingZeros(bytes: ByteArray, targetSize: Int): ByteArray {
        val trimmed = if (bytes.isNotEmpty() && bytes[0] == 0.toByte()) bytes.drop(1).toByteArray() else bytes
        if (trimmed.size == targetSize) return trimmed
        val padded = ByteArray(targetSize)
        val offset = targetSize - trimmed.size
        System.arraycopy(trimmed, 0, padded, offset, trimmed.size.coerceAtMost(targetSize))
        return padded
    }
}
