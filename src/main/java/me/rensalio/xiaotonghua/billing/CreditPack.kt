/*
 * Lists the purchasable packs with price and minutes, converts minutes to ledger seconds and finds
 * a pack by its id string.
 */
package me.rensalio.xiaotonghua.billing

enum class CreditPack(
    val packId: String,
    val priceYuan: Int,
    val minutes: Int,
    val recurring: Boolean,
) {
    Monthly30("monthly30", priceYuan = 30, minutes = 300, recurring = true),
    Yearly30("yearly30", priceYuan = 300, minutes = 3600, recurring = true),
    Extra40("extra40", priceYuan = 10, minutes = 40, recurring = false),
    ;

    /**
     * 300 minutes gives 18000 seconds.
     */
    val seconds: Long get() = minutes * CreditRules.SECONDS_PER_CREDIT

    companion object {
        /**
         * Returns null for an unknown id.
         */
        fun fromPackId(id: String): CreditPack? = entries.find { it.packId == id }
    }
}
