/*
 * Pairing rules that work on a nullable stored PairRecord and never write to storage: register
 * claims an empty slot or accepts the same device again, open configures the record, and
 * statusForDevice hides records that belong to other devices.
 */
package me.rensalio.xiaotonghua.parent

object PairingProtocol {
    const val WAITING = "waiting"
    const val OPENED = "opened"
    const val DEFAULT_DAILY_MINUTES = 20
    const val MINUTES_MIN = 10
    const val MINUTES_MAX = 60
    const val CHILD_NAME_MAX = 6

    /**
     * A blank id counts as Taken, and a device that registers again gets its record back
     * unchanged.
     */
    fun register(existing: PairRecord?, deviceId: String): PairRegisterResult {
        if (deviceId.isBlank()) return PairRegisterResult.Taken
        if (existing == null) return PairRegisterResult.Ok(PairRecord(deviceId, WAITING))
        if (existing.deviceId == deviceId) return PairRegisterResult.Ok(existing)
        return PairRegisterResult.Taken
    }

    /**
     * Minutes are clamped to 10–60, so 90 becomes 60.
     */
    fun open(existing: PairRecord?, childName: String, dailyMinutes: Int): PairOpenResult {
        existing ?: return PairOpenResult.Missing
        return PairOpenResult.Ok(
            existing.copy(
                status = OPENED,
                childName = sanitizeChildName(childName),
                dailyMinutes = dailyMinutes.coerceIn(MINUTES_MIN, MINUTES_MAX),
            )
        )
    }

    fun statusForDevice(existing: PairRecord?, deviceId: String): PairRecord? =
        existing?.takeIf { it.deviceId == deviceId }

    /**
     * Trimming runs before newline removal, and then at most six characters are kept.
     */
    fun sanitizeChildName(raw: String): String =
        raw.trim().replace("\n", "").take(CHILD_NAME_MAX)
}
