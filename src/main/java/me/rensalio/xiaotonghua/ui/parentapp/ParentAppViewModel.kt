/*
 * Holds all parent-side screen state as StateFlows, with one route flow selecting which screen is
 * shown. Input handlers clean typed text into the flows, while requestOtp, login, openDoor,
 * startCheckout and the save methods each launch a coroutine in viewModelScope, raise busy around
 * a backend call and map exceptions to a string resource in errorRes. Server replies pass through
 * applyMe, which overwrites the balance, companion, schedule and overview flows. The session token
 * stored in secrets gates most network calls, and restoreSession runs once from init to re-route a
 * cold launch.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.rensalio.xiaotonghua.R
import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.billing.CreditPack
import me.rensalio.xiaotonghua.billing.CreditRules
import me.rensalio.xiaotonghua.parent.CompanionName
import me.rensalio.xiaotonghua.parent.CompanionVoices
import me.rensalio.xiaotonghua.parent.PairingCode
import me.rensalio.xiaotonghua.parent.PairingException
import me.rensalio.xiaotonghua.parent.PairingProtocol
import me.rensalio.xiaotonghua.parent.ParentAuthException
import me.rensalio.xiaotonghua.parent.ParentMe
import me.rensalio.xiaotonghua.parent.ParentPhone
import me.rensalio.xiaotonghua.parent.ParentSettings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parent-app view model: drives the phone+OTP account flow, the pairing "door", and the
 * credits.
 *
 * The parent session token persists in SecureSecretsStore; on launch the session is restored
 * and routed accordingly — an account with a linked child lands on 今日 even if the local
 * opened-flag was lost.
 */
class ParentAppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the Application to be XiaotonghuaApp; any other Application fails with
     * ClassCastException when the view model is built.
     */
    private val container = (application as XiaotonghuaApp).container
    private val pairing = container.pairingClient
    private val api = container.parentApi
    private val secrets = container.secrets
    private val settingsRepo = container.settingsRepository

    /**
     * Starts at Login and changes only after restoreSession's server call returns; it stays at
     * Login if no token is stored or that call throws.
     */
    private val _route = MutableStateFlow(ParentRoute.Login)
    val route: StateFlow<ParentRoute> = _route.asStateFlow()

    /** Normalized while typing. */
    private val _phone = MutableStateFlow("")
    /**
     * Besides typing, applyMe and restoreSession also overwrite this with the server's or the
     * stored phone.
     */
    val phone: StateFlow<String> = _phone.asStateFlow()

    /** 6-digit OTP input. */
    private val _otp = MutableStateFlow("")
    val otp: StateFlow<String> = _otp.asStateFlow()

    /** Debug OTP echoed back by the backend, or null. */
    private val _debugOtp = MutableStateFlow<String?>(null)
    /**
     * Set from requestOtp's return value and cleared only by a successful login.
     */
    val debugOtp: StateFlow<String?> = _debugOtp.asStateFlow()

    /** Seconds until another OTP can be requested; 0 = ready to send. */
    private val _otpWait = MutableStateFlow(0)
    /**
     * startCooldown counts this from 60 down to 0; requestOtp refuses to send while it is above 0.
     */
    val otpWait: StateFlow<Int> = _otpWait.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    private val _childName = MutableStateFlow("")
    val childName: StateFlow<String> = _childName.asStateFlow()

    /**
     * Sent to pairing and saveDuration; applyMe replaces it with the server's value on every
     * reply.
     */
    private val _dailyMinutes = MutableStateFlow(PairingProtocol.DEFAULT_DAILY_MINUTES)
    val dailyMinutes: StateFlow<Int> = _dailyMinutes.asStateFlow()

    private val _balanceMinutes = MutableStateFlow(0L)
    val balanceMinutes: StateFlow<Long> = _balanceMinutes.asStateFlow()

    private val _busy = MutableStateFlow(false)
    /**
     * requestOtp, login, openDoor and startCheckout return early while this is true; every
     * launched call resets it in finally, so a failure never leaves it stuck.
     */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Error string resource id, or null. */
    private val _errorRes = MutableStateFlow<Int?>(null)
    val errorRes: StateFlow<Int?> = _errorRes.asStateFlow()

    /** One-shot hand-off: a checkout URL to open, cleared by consumeCheckoutUrl(). */
    private val _checkoutUrl = MutableStateFlow<String?>(null)
    val checkoutUrl: StateFlow<String?> = _checkoutUrl.asStateFlow()

    /**
     * Kept so that a new cooldown cancels the previous countdown instead of running two.
     */
    private var cooldownJob: Job? = null

    // --- AI 伙伴 (companion) configuration state ---
    private val _companionName = MutableStateFlow("小安")
    val companionName: StateFlow<String> = _companionName.asStateFlow()
    private val _voiceId = MutableStateFlow(CompanionVoices.DEFAULT.id)
    val voiceId: StateFlow<String> = _voiceId.asStateFlow()
    /**
     * Hours are stored exactly as passed in and sent unchanged by saveDuration; the initial
     * windows are 16–20 on weekdays and 9–20 at weekends.
     */
    private val _weekdayStart = MutableStateFlow(16)
    val weekdayStart: StateFlow<Int> = _weekdayStart.asStateFlow()
    private val _weekdayEnd = MutableStateFlow(20)
    val weekdayEnd: StateFlow<Int> = _weekdayEnd.asStateFlow()
    private val _weekendStart = MutableStateFlow(9)
    val weekendStart: StateFlow<Int> = _weekendStart.asStateFlow()
    private val _weekendEnd = MutableStateFlow(20)
    val weekendEnd: StateFlow<Int> = _weekendEnd.asStateFlow()
    private val _facts = MutableStateFlow<List<String>>(emptyList())
    val facts: StateFlow<List<String>> = _facts.asStateFlow()

    // --- 概览 state from the server ---
    private val _remainingToday = MutableStateFlow(0L)
    val remainingToday: StateFlow<Long> = _remainingToday.asStateFlow()
    private val _lastCallAt = MutableStateFlow(0L)
    val lastCallAt: StateFlow<Long> = _lastCallAt.asStateFlow()
    private val _lastCallSeconds = MutableStateFlow(0L)
    val lastCallSeconds: StateFlow<Long> = _lastCallSeconds.asStateFlow()
    private val _lastTopics = MutableStateFlow<List<String>>(emptyList())
    val lastTopics: StateFlow<List<String>> = _lastTopics.asStateFlow()
    private val _plan = MutableStateFlow(CreditRules.PLAN_FREE)
    val plan: StateFlow<String> = _plan.asStateFlow()
    /** New PIN being set (4 digits). */
    private val _pinDraft = MutableStateFlow("")
    val pinDraft: StateFlow<String> = _pinDraft.asStateFlow()

    init {
        // Runs once per view model instance, so re-routing after a cold launch happens without any
        // UI call.
        viewModelScope.launch { restoreSession() }
    }

    fun onPhoneChange(raw: String) {
        _phone.value = ParentPhone.normalize(raw)
        _errorRes.value = null
    }

    fun onOtpChange(raw: String) {
        // Keeps only digits and the first six, e.g. "12a 34-5678" becomes "123456".
        _otp.value = raw.filter(Char::isDigit).take(6)
        _errorRes.value = null
    }

    fun onCodeChange(raw: String) {
        _code.value = raw.filter(Char::isDigit).take(PairingCode.LENGTH)
        _errorRes.value = null
    }

    fun onChildNameChange(raw: String) {
        _childName.value = PairingProtocol.sanitizeChildName(raw)
    }

    fun onDailyMinutesChange(minutes: Int) {
        _dailyMinutes.value = minutes.coerceIn(PairingProtocol.MINUTES_MIN, PairingProtocol.MINUTES_MAX)
    }

    fun goAuthorize() {
        _errorRes.value = null
        _route.value = ParentRoute.Authorize
    }

    fun goConfirm() {
        // The confirm screen is reachable only with a full-length code.
        if (_code.value.length != PairingCode.LENGTH) return
        _route.value = ParentRoute.Confirm
    }

    fun goToday() { _route.value = ParentRoute.Today }
    fun goRecharge() { _route.value = ParentRoute.Recharge }
    fun goManage() { _route.value = ParentRoute.Manage }
    fun goDuration() { _route.value = ParentRoute.Duration }
    fun goVoice() { _route.value = ParentRoute.Voice }
    fun goAccount() { _route.value = ParentRoute.Account }

    fun onWeekdayStart(v: Int) { _weekdayStart.value = v }
    fun onWeekdayEnd(v: Int) { _weekdayEnd.value = v }
    fun onWeekendStart(v: Int) { _weekendStart.value = v }
    fun onWeekendEnd(v: Int) { _weekendEnd.value = v }
    fun onVoiceId(id: String) { _voiceId.value = id }
    fun onCompanionName(raw: String) { _companionName.value = raw.trim().take(CompanionName.MAX_CHARS) }
    fun onPinDraft(raw: String) { _pinDraft.value = raw.filter(Char::isDigit).take(ParentSettings.PIN_LENGTH) }
    fun addFact(raw: String) {
        val s = raw.trim(); if (s.isBlank()) return
        // distinct keeps the first copy of a repeated fact and take caps the list at 12, so when
        // 12 facts already exist the new one, being last, is dropped and nothing changes.
        _facts.value = (_facts.value + s).distinct().take(12)
    }
    /**
     * An index outside the list matches no element, leaving the list unchanged.
     */
    fun removeFact(index: Int) { _facts.value = _facts.value.filterIndexed { i, _ -> i != index } }

    /** Ask the backend to send an OTP. Starts the resend cooldown on success. */
    fun requestOtp() {
        val phone = _phone.value
        // No request while the phone is invalid, a cooldown is running or another call is in
        // flight.
        if (!ParentPhone.isValid(phone) || _otpWait.value > 0 || _busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _errorRes.value = null
            try {
                _debugOtp.value = api.requestOtp(phone)
                // The cooldown starts only after a successful send; on any exception, including
                // Cooldown, otpWait stays 0 and the parent can retry at once.
                startCooldown()
            } catch (e: ParentAuthException) {
                _errorRes.value = when (e.kind) {
                    ParentAuthException.Kind.BadPhone -> R.string.parent_login_bad_phone
                    ParentAuthException.Kind.Cooldown -> R.string.parent_login_otp_wait
                    else -> R.string.parent_pair_unavailable
                }
            } finally {
                _busy.value = false
            }
        }
    }

    /** Verify the OTP → account session → route per linked-device state. */
    fun login() {
        val phone = _phone.value
        val otp = _otp.value
        // The code must be exactly six digits, matching the limit onOtpChange enforces.
        if (!ParentPhone.isValid(phone) || otp.length != 6 || _busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _errorRes.value = null
            try {
                val (token, me) = api.login(phone, otp)
                // The token and phone are persisted before routing, so restoreSession, refreshMe,
                // patch and startCheckout can use them afterwards.
                secrets.setParentSession(token, phone)
                applyMe(me)
                _debugOtp.value = null
                // A child name from the server wins; otherwise a locally paired, named device also
                // counts as linked, and only an account with neither is sent to Authorize.
                _route.value =
                    if (me.childName.isNotBlank()) ParentRoute.Today
                    else if (linkedLocally()) ParentRoute.Today
                    else ParentRoute.Authorize
            } catch (e: ParentAuthException) {
                _errorRes.value = when (e.kind) {
                    ParentAuthException.Kind.BadCode -> R.string.parent_login_bad_code
                    ParentAuthException.Kind.BadPhone -> R.string.parent_login_bad_phone
                    else -> R.string.parent_pair_unavailable
                }
            } finally {
                _busy.value = false
            }
        }
    }

    fun openDoor() {
        if (_code.value.length != PairingCode.LENGTH || _busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _errorRes.value = null
            try {
                // Sends the current code, name and daily minutes together with the stored session
                // token.
                pairing.open(
                    code = _code.value,
                    childName = _childName.value,
                    dailyMinutes = _dailyMinutes.value,
                    bearer = secrets.parentSessionToken(),
                )
                // Local settings take the same values first, then refreshMe pulls server state;
                // refreshMe swallows its errors, so the route moves to Today even if that refresh
                // fails.
                settingsRepo.applyPairingOpen(_childName.value, _dailyMinutes.value)
                refreshMe()
                _route.value = ParentRoute.Today
            } catch (e: PairingException) {
                // Only PairingException is caught here; a Missing code gets its own message and
                // every other kind shares the generic one.
                _errorRes.value = when (e.kind) {
                    PairingException.Kind.Missing -> R.string.parent_pair_missing
                    else -> R.string.parent_pair_unavailable
                }
            } finally {
                _busy.value = false
            }
        }
    }

    /** Start a checkout for [pack]; the resulting URL is emitted via [checkoutUrl]. */
    fun startCheckout(pack: CreditPack) {
        val token = secrets.parentSessionToken()
        // Checkout needs a stored session; without one the call returns with no error shown.
        if (token.isBlank() || _busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _errorRes.value = null
            try {
                // The URL stays here until consumeCheckoutUrl clears it, and a later checkout
                // overwrites an unconsumed one.
                _checkoutUrl.value = api.startCheckout(token, pack)
            } catch (e: ParentAuthException) {
                _errorRes.value = when (e.kind) {
                    ParentAuthException.Kind.PayUnconfigured -> R.string.parent_recharge_unconfigured
                    else -> R.string.parent_pair_unavailable
                }
            } finally {
                _busy.value = false
            }
        }
    }

    fun consumeCheckoutUrl() { _checkoutUrl.value = null }

    /** Pull the live balance from the server. */
    fun refreshBalance() {
        // Errors are swallowed inside refreshMe, so a failed refresh leaves the balance at its
        // last value.
        viewModelScope.launch { refreshMe() }
    }

    /** Re-route after a cold launch: a stored session + a linked child ⇒ 今日. */
    private suspend fun restoreSession() {
        val token = secrets.parentSessionToken()
        if (token.isBlank()) return
        try {
            val me = api.me(token)
            applyMe(me)
            // Set after applyMe, so the phone saved with the session overrides the phone in the
            // server reply.
            _phone.value = secrets.parentSessionPhone()
            // _childName has just been filled by applyMe when the server knows the child;
            // otherwise the local paired flag decides.
            _route.value =
                if (_childName.value.isNotBlank() || linkedLocally()) ParentRoute.Today
                else ParentRoute.Authorize
        } catch (e: ParentAuthException) {
            // Session rejected — drop it so the parent has to verify again. A backend that can't
            // be reached rejected nothing, so the session stays for the next launch.
            if (e.kind == ParentAuthException.Kind.Unauthorized) secrets.clearParentSession()
        }
    }

    /**
     * No-op without a token; unlike restoreSession it swallows every ParentAuthException,
     * Unauthorized included, so it never clears the session.
     */
    private suspend fun refreshMe() {
        val token = secrets.parentSessionToken()
        if (token.isBlank()) return
        try {
            applyMe(api.me(token))
        } catch (_: ParentAuthException) {
            // best-effort
        }
    }

    fun saveDuration() {
        // Sends the daily limit and both hour windows in one request; patch applies the server's
        // reply and moves to Manage.
        val body = JSONObject()
            .put("dailyMinutes", _dailyMinutes.value)
            .put("weekdayStart", _weekdayStart.value)
            .put("weekdayEnd", _weekdayEnd.value)
            .put("weekendStart", _weekendStart.value)
            .put("weekendEnd", _weekendEnd.value)
        patch(body)
    }

    fun saveVoice() {
        val body = JSONObject()
            .put("companionVoiceId", _voiceId.value)
            .put("companionName", _companionName.value)
            .put("memoryFacts", JSONArray(_facts.value))
        patch(body)
    }

    fun savePin() {
        val pin = _pinDraft.value
        // A draft shorter than the PIN length is ignored without an error.
        if (pin.length != ParentSettings.PIN_LENGTH) return
        // The PIN is stored locally before the server request is launched, and the draft is
        // cleared right away without waiting for that reply.
        secrets.setParentPin(pin)
        patch(JSONObject().put("pin", pin))
        _pinDraft.value = ""
    }

    fun logout() {
        // Only the stored session is cleared; balance, child and companion flows keep their values
        // until the next applyMe.
        secrets.clearParentSession()
        _route.value = ParentRoute.Login
    }

    /**
     * Shared by the three save methods: on success the server's reply is applied and the route
     * moves to Manage; on failure the route stays and the generic error is shown.
     */
    private fun patch(body: JSONObject) {
        val token = secrets.parentSessionToken()
        if (token.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            try {
                applyMe(api.patchSettings(token, body))
                _route.value = ParentRoute.Manage
            } catch (_: ParentAuthException) {
                _errorRes.value = R.string.parent_pair_unavailable
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Most fields are overwritten unconditionally, but child name and phone only when the server
     * sends a non-blank value, so a blank reply never erases local input; companion name, voice
     * and plan fall back to defaults.
     */
    private fun applyMe(me: ParentMe) {
        _balanceMinutes.value = me.balanceMinutes
        if (me.childName.isNotBlank()) _childName.value = me.childName
        if (me.phone.isNotBlank()) _phone.value = me.phone
        _companionName.value = me.companionName.ifBlank { "小安" }
        _voiceId.value = me.companionVoiceId.ifBlank { CompanionVoices.DEFAULT.id }
        _dailyMinutes.value = me.dailyMinutes
        _weekdayStart.value = me.weekdayStart
        _weekdayEnd.value = me.weekdayEnd
        _weekendStart.value = me.weekendStart
        _weekendEnd.value = me.weekendEnd
        _facts.value = me.memoryFacts
        _remainingToday.value = me.remainingTodayMinutes
        _lastCallAt.value = me.lastCallAt
        _lastCallSeconds.value = me.lastCallSeconds
        _lastTopics.value = me.lastTopics
        _plan.value = me.plan.ifBlank { CreditRules.PLAN_FREE }
    }

    /**
     * Reads just the first emission of the settings flow; both the paired flag and a non-blank
     * child name are required.
     */
    private suspend fun linkedLocally(): Boolean =
        settingsRepo.settings.first().let { it.devicePaired && it.childName.isNotBlank() }

    private fun startCooldown() {
        // Cancelling first means a second successful send restarts the count at 60.
        cooldownJob?.cancel()
        cooldownJob = viewModelScope.launch {
            _otpWait.value = 60
            // Decrements once per second, so 60 reaches 0 after about 60 seconds; the loop also
            // stops when the job is cancelled or viewModelScope ends.
            while (isActive && _otpWait.value > 0) {
                delay(1_000L)
                _otpWait.value = _otpWait.value - 1
            }
        }
    }
}
