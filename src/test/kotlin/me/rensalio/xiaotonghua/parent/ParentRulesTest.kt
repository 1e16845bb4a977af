/*
 * Calls ParentApi and PairingClient directly against BackendStandIn and maps each error to its
 * kind. kindOf runs a suspend call to completion and returns null on success or the
 * ParentAuthException's kind. Any other exception escapes kindOf.
 */
package me.rensalio.xiaotonghua.parent

import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.StandInsRule
import me.rensalio.xiaotonghua.standin.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the parent API reports each failure, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ParentRulesTest {
    @get:Rule val standIns = StandInsRule()

    private fun kindOf(block: suspend () -> Unit): ParentAuthException.Kind? =
        try {
            runBlocking { block() }
            null
        } catch (e: ParentAuthException) {
            e.kind
        }

    @Test
    fun eachFailureHasItsKind() {
        val api = ParentApi(standIns.backend.baseUrl)
        val phone = "13700137000"
        assertEquals(ParentAuthException.Kind.BadPhone, kindOf { api.requestOtp("12345") })
        assertEquals(null, kindOf { api.requestOtp(phone) })
        // The same phone again, right after a successful request, so the resend wait refuses it.
        assertEquals(ParentAuthException.Kind.Cooldown, kindOf { api.requestOtp(phone) })
        assertEquals(ParentAuthException.Kind.BadCode, kindOf { api.login(phone, "not-it") })
        assertEquals(ParentAuthException.Kind.Unauthorized, kindOf { api.me("no-such-session") })
        // A backend that is gone is Unavailable, not a crash.
        val gone = BackendStandIn.start().also { it.stop() }.baseUrl
        assertEquals(ParentAuthException.Kind.Unavailable, kindOf { ParentApi(gone).me("x") })
        // An unknown code; runCatching captures the PairingException so its kind can be read.
        assertEquals(PairingException.Kind.Missing, runCatching { runBlocking { PairingClient(standIns.backend.baseUrl).status("0000", "d") } }
            .exceptionOrNull().let { (it as PairingException).kind })
    }
}
