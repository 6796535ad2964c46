/*
 * Plays one PKOC exchange against a PkocOsdpAcuHandler and prints each frame in hex along with the
 * decision it gets. The card-present frame produces a transaction id. The reader side signs that
 * id and returns it with its uncompressed key in an auth response. The card-present must come
 * first, because the handler accepts a response only for an id it issued to the same reader key.
 */
package z9.drivers.pkoc.example

import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import z9.drivers.pkoc.PkocCredential
import z9.drivers.pkoc.PkocOsdp
import z9.drivers.pkoc.PkocOsdpAcuHandler
import z9.drivers.pkoc.PkocOsdpAcuHandler.Decision
import z9.drivers.pkoc.PkocTlv

/**
 * Plays the panel's OSDP driver and one reader holding a generated P-256 key: card present,
 * auth request, auth response, then the same response again to show the replay refused.
 */
fun main() {
    // With 64 credential bits, a verified decision carries 8 credential bytes.
    val panel = PkocOsdpAcuHandler(64)
    // Transactions are bound to this key, so the response must be sent under the same value as the
    // card-present.
    val readerKey = 1L
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val publicKey = keys.public as ECPublicKey

    val cardPresent = PkocOsdp.buildFrame(
        PkocOsdp.CARD_PRESENT,
        PkocTlv.encode(PkocOsdp.TLV_TAG_CARD_PRESENT_PAYLOAD, PkocTlv.encode(PkocOsdp.TLV_TAG_PROTOCOL_VERSION, byteArrayOf(0x01, 0x00))),
    )
    // The cast throws if the handler answers the card-present with anything other than an auth
    // request.
    val issued = send(panel, readerKey, "CARD_PRESENT", cardPresent) as Decision.IssueAuthRequest
    println("AUTH_REQUEST  -> ${hex(panel.buildAuthRequestPayload(issued.transactionId))}")

    val txnId = issued.transactionId
    val tlvs = PkocTlv.encodeMultiple(
        PkocOsdp.TLV_TAG_UNCOMPRESSED_PUBLIC_KEY to PkocCredential.toUncompressed(publicKey),
        PkocOsdp.TLV_TAG_DIGITAL_SIGNATURE to PkocCredential.sign(txnId, keys.private as ECPrivateKey),
        PkocOsdp.TLV_TAG_TRANSACTION_ID to txnId,
    )
    // Offset 0, with the fragment length equal to the total, marks the TLVs as one complete part.
    val header = PkocOsdp.buildMultipartHeader(PkocOsdp.MultipartHeader(tlvs.size, 0, tlvs.size))
    val authResponse = PkocOsdp.buildFrame(PkocOsdp.AUTH_RESPONSE, header + tlvs)
    send(panel, readerKey, "AUTH_RESPONSE", authResponse)
    // The credential bits are the low 64 bits of this X, so the printout lets them be checked by
    // eye.
    println("key X (hex): ${publicKey.w.affineX.toString(16)}")
    send(panel, readerKey, "AUTH_RESPONSE (again)", authResponse)
}

private fun send(panel: PkocOsdpAcuHandler, readerKey: Long, name: String, frame: ByteArray): Decision {
    println("$name <- ${hex(frame)}")
    // The wall clock drives the handler's expiry check on the issued transaction.
    val decision = panel.onMfgRepPayload(readerKey, frame, System.currentTimeMillis())
    println("  decision: ${describe(decision)}")
    return decision
}

private fun describe(decision: Decision): String = when (decision) {
    is Decision.IssueAuthRequest -> "IssueAuthRequest(transactionId=${hex(decision.transactionId)})"
    is Decision.Verified -> "Verified(credentialBits=${hex(decision.truncatedCredBits)}, " +
        "transactionId=${hex(decision.transactionId)}, publicKey=${hex(decision.publicKeyUncompressed)})"
    is Decision.Reject -> "Reject(${decision.reason}, ${decision.detail})"
    is Decision.Ignored -> "Ignored(0x${hex(byteArrayOf(decision.commandCode))})"
}

/**
 * Each byte becomes two lowercase hex digits, with no separator.
 */
private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
