/*
 * Turns raw phone input into at most 11 digits, whose form isValid then checks.
 */
package me.rensalio.xiaotonghua.parent

object ParentPhone {
    fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // Only 13-digit strings lose a leading 86.
        val withoutChina = if (digits.startsWith("86") && digits.length == 13) {
            digits.drop(2)
        } else {
            digits
        }
        return withoutChina.take(11)
    }

    fun isValid(phone: String): Boolean =
        phone.length == 11 && phone.startsWith("1")
}
