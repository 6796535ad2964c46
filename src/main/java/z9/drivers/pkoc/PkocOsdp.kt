/*
 * Builds and parses PKOC messages carried in OSDP: a 3-byte OUI, a one-byte command code, then a
 * body. parseFrame reads back what buildFrame writes and returns null for any data without the
 * OUI. Multipart payloads carry a 6-byte header of three 16-bit little-endian fields, handled by a
 * separate parse/build pair. The TLV tag constants are defined here for use by other code.
 */
package z9.drivers.pkoc

/**
 * PKOC OSDP constants + frame structures.
 */
object PkocOsdp {

    // OUI — all PKOC commands/packets prefixed with these 3 bytes.
    const val OUI_0: Byte = 0x1a
    const val OUI_1: Byte = 0x90.toByte()
    const val OUI_2: Byte = 0x21
    const val OUI_LEN = 3

    /**
     * The command codes here and below go in byte 3, directly after the OUI.
     */
    const val CARD_PRESENT: Byte = 0xE0.toByte()
    const val AUTH_RESPONSE: Byte = 0xE2.toByte()
    const val TRANSACTION_REFRESH: Byte = 0xE4.toByte()
    const val READER_ERROR: Byte = 0xFE.toByte()

    const val AUTH_REQUEST: Byte = 0xE1.toByte()
    const val NEXT_TRANSACTION: Byte = 0xE3.toByte()

    // TLV tags
    const val TLV_TAG_TRANSACTION_ID: Byte = 0x4C
    const val TLV_TAG_READER_IDENTIFIER: Byte = 0x4D
    const val TLV_TAG_UNCOMPRESSED_PUBLIC_KEY: Byte = 0x5A
    const val TLV_TAG_PROTOCOL_VERSION: Byte = 0x5C
    const val TLV_TAG_DIGITAL_SIGNATURE: Byte = 0x9E.toByte()
    const val TLV_TAG_PD_SUPPORTS_SYNC: Byte = 0xFA.toByte()
    const val TLV_TAG_ERROR: Byte = 0xFB.toByte()
    const val TLV_TAG_CARD_PRESENT_PAYLOAD: Byte = 0xFC.toByte()
    const val TLV_TAG_TRANSACTION_ID_SEQUENCE: Byte = 0xFD.toByte()

    data class Frame(val commandCode: Byte, val body: ByteArray) {
        // ByteArray equality is by identity, so body contents are compared explicitly to give
        // Frame value equality.
        override fun equals(other: Any?): Boolean = other is Frame && commandCode == other.commandCode && body.contentEquals(other.body)
        override fun hashCode(): Int = 31 * commandCode + body.contentHashCode()
        override fun toString(): String = "Frame(commandCode=$commandCode, body=${body.contentToString()})"
    }

    /** Returns null if the data doesn't begin with the PKOC OUI. */
    fun parseFrame(data: ByteArray): Frame? {
        // At least the OUI and a command byte are needed; exactly 4 bytes yields an empty body.
        if (data.size < 4) return null
        if (data[0] != OUI_0 || data[1] != OUI_1 || data[2] != OUI_2) return null
        val cmd = data[3]
        // The body is copied, so the Frame shares no array with the caller.
        val body = if (data.size > 4) data.copyOfRange(4, data.size) else ByteArray(0)
        return Frame(cmd, body)
    }

    fun buildFrame(commandCode: Byte, body: ByteArray = ByteArray(0)): ByteArray {
        // A 2-byte body gives a 6-byte frame: OUI, command, body.
        val result = ByteArray(4 + body.size)
        result[0] = OUI_0
        result[1] = OUI_1
        result[2] = OUI_2
        result[3] = commandCode
        if (body.isNotEmpty()) System.arraycopy(body, 0, result, 4, body.size)
        return result
    }

    // Multipart header: 6 bytes (3 × u16 LE).
    data class MultipartHeader(
        val totalPayloadSize: Int,
        val offsetInRequest: Int,
        val fragmentLength: Int,
    )

    /**
     * Fewer than 6 bytes yields null; any bytes after the header are ignored.
     */
    fun parseMultipartHeader(data: ByteArray): MultipartHeader? {
        if (data.size < 6) return null
        return MultipartHeader(
            u16Le(data, 0),
            u16Le(data, 2),
            u16Le(data, 4),
        )
    }

    fun buildMultipartHeader(hdr: MultipartHeader): ByteArray {
        val out = ByteArray(6)
        // Only the low 16 bits of each value are written; 300 becomes bytes 2C 01.
        putU16Le(out, 0, hdr.totalPayloadSize)
        putU16Le(out, 2, hdr.offsetInRequest)
        putU16Le(out, 4, hdr.fragmentLength)
        return out
    }

    /**
     * Each byte is masked with 0xFF to stop sign extension, so 2C 01 reads back as 300.
     */
    private fun u16Le(data: ByteArray, off: Int): Int =
        (data[off].toInt() and 0xFF) or ((data[off + 1].toInt() and 0xFF) shl 8)

    private fun putU16Le(out: ByteArray, off: Int, value: Int) {
        out[off] = (value and 0xFF).toByte()
        out[off + 1] = ((value shr 8) and 0xFF).toByte()
    }
}
