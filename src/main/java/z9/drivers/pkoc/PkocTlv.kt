package z9.drivers.pkoc

/**
 * Minimal 1-byte-tag, 1-byte-length TLV encode/decode.
 *
 * Layout: `[tag: 1][length: 1][value: length bytes]`.
 *
 * Values are capped at 255 bytes because the length is a single byte.
 */
object PkocTlv {

    /** Encode a single TLV record. Throws if [value] is too long. */
    fun encode(tag: Byte, value: ByteArray): ByteArray {
        require(value.size <= 0xFF) { "TLV value too long: ${value.size} bytes (max 255)" }
        // toByte() wraps sizes 128..255 to negative bytes; decodeAll masks with 0xFF, so a
        // 200-byte value writes -56 and reads back as 200.
        return byteArrayOf(tag, value.size.toByte()) + value
    }

    /** Encode several TLV records end-to-end. */
    fun encodeMultiple(vararg pairs: Pair<Byte, ByteArray>): ByteArray =
        pairs.flatMap { encode(it.first, it.second).toList() }.toByteArray()

    /**
     * Decode a buffer of concatenated `[tag, len, value]` triples into a
     * `Map<Byte, ByteArray>`. Tags appearing more than once keep the last
     * value. Stops decoding at the first malformed (length-overrun) record
     * — the rest of the buffer is ignored.
     */
    fun decodeAll(data: ByteArray): Map<Byte, ByteArray> {
        val out = mutableMapOf<Byte, ByteArray>()
        var i = 0
        while (i < data.size) {
            val tag = data[i]
            // Length byte is unsigned (0..255), matching what encode() writes.
            val len = data.getOrNull(i + 1)?.toInt()?.and(0xFF) ?: break
            val valueStart = i + 2
            val valueEnd = valueStart + len
            // A truncated final record is dropped, but records decoded before it stay in the
            // result.
            if (valueEnd > data.size) break
            // Copying keeps map values independent of the caller's buffer.
            out[tag] = data.copyOfRange(valueStart, valueEnd)
            i = valueEnd
        }
        return out
    }
}
