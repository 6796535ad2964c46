package z9.drivers.pkoc

/**
 * In-memory anti-replay cache for PKOC transaction IDs.
 *
 * Lifecycle:
 * - [issue] stores a transaction ID against a reader key.
 * - [validateAndConsume] returns `true` if the txid matches the current
 *   one-shot entry for that key AND the entry isn't past its [ttlMs]
 *   window. On `true`, the entry is consumed (removed) so the same txid
 *   can't replay.
 * - [evictExpired] sweeps anything past its window.
 *
 * All public operations are synchronized.
 *
 * @param  ttlMs  how long a txid stays valid. Default 30 seconds.
 */
class PkocTransactionState(
    val ttlMs: Long = DEFAULT_TTL_MS,
) {
    private data class Entry(val transactionId: ByteArray, val issuedAtMs: Long)

    /**
     * One entry per reader key, so only the most recently issued txid for a reader can validate.
     */
    private val entries = HashMap<Long, Entry>()

    /**
     * Record a freshly-issued reader transaction ID for [readerKey].
     *
     * Overwrites any prior entry.
     *
     * The [transactionId] is defensively copied so the caller can mutate
     * its buffer without affecting the cache.
     *
     * @return `true` on success; `false` if [transactionId] is empty.
     */
    @Synchronized
    fun issue(readerKey: Long, transactionId: ByteArray, nowMillis: Long): Boolean {
        if (transactionId.isEmpty()) return false
        entries[readerKey] = Entry(transactionId.copyOf(), nowMillis)
        return true
    }

    /**
     * Verify [transactionId] against the outstanding entry for [readerKey]
     * and, if it matches and is within [ttlMs] of the issue time, consume
     * the entry. Returns `true` on success.
     *
     * Consuming means a successful validation cannot be used again — any
     * replay attempt with the same txid will return `false` because the
     * cache entry has been removed.
     *
     * On a txid mismatch the entry is NOT consumed; an expired entry (or
     * one issued in the future) is removed and rejected.
     */
    @Synchronized
    fun validateAndConsume(readerKey: Long, transactionId: ByteArray, nowMillis: Long): Boolean {
        // issue() never stores an empty txid, so an empty one can never match; rejecting it here
        // skips the lookup.
        if (transactionId.isEmpty()) return false
        val entry = entries[readerKey] ?: return false
        if (!entry.transactionId.contentEquals(transactionId)) return false
        if (nowMillis < entry.issuedAtMs) {
            // Clock went backwards. Treat the entry as suspect; consume &
            // reject rather than let an unbounded window survive.
            entries.remove(readerKey)
            return false
        }
        // The boundary is inclusive: with ttlMs 30000 and issue at 1000, a check at 31000 passes
        // and one at 31001 fails.
        if (nowMillis - entry.issuedAtMs > ttlMs) {
            // Stale — drop and reject. A fresh issue() is needed before
            // retrying.
            entries.remove(readerKey)
            return false
        }
        // Removing the entry before returning true is what makes a second call with the same txid
        // return false.
        entries.remove(readerKey)
        return true
    }

    /**
     * Sweep all entries whose TTL has elapsed (or whose issue time lies in
     * the future) and remove them.
     */
    @Synchronized
    fun evictExpired(nowMillis: Long) {
        val it = entries.entries.iterator()
        while (it.hasNext()) {
            val e = it.next().value
            // Same expiry rule as validateAndConsume, so a sweep never removes an entry that would
            // still validate.
            if (nowMillis < e.issuedAtMs || nowMillis - e.issuedAtMs > ttlMs) {
                it.remove()
            }
        }
    }

    /** How many entries are currently held. */
    @Synchronized
    fun size(): Int = entries.size

    companion object {
        /** Default TTL — 30 seconds. */
        const val DEFAULT_TTL_MS: Long = 30_000L
    }
}
