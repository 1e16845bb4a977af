/*
 * Holds the parent's pairing form as separate StateFlows for code, child name and daily minutes,
 * normalising each input in its change handler. openDoor sends the current values through the app
 * container's PairingClient in viewModelScope, with busy guarding against overlapping requests;
 * the outcome lands either in opened or as a string resource id in errorRes. Editing the code
 * clears any earlier error.
 */
package me.rensalio.xiaotonghua.ui.parentapp

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import me.rensalio.xiaotonghua.XiaotonghuaApp
import me.rensalio.xiaotonghua.parent.PairingClient
import me.rensalio.xiaotonghua.parent.PairingCode
import me.rensalio.xiaotonghua.parent.PairingException
import me.rensalio.xiaotonghua.parent.PairingProtocol
import me.rensalio.xiaotonghua.R

/**
 * 家长输入设备上的 4 位配对码、孩子名字和每日时长，然后通过 [PairingClient.open] 开门。
 */
class ParentPairViewModel(application: Application) : AndroidViewModel(application) {
    private val pairing: PairingClient = (application as XiaotonghuaApp).container.pairingClient

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    private val _childName = MutableStateFlow("")
    val childName: StateFlow<String> = _childName.asStateFlow()

    private val _dailyMinutes = MutableStateFlow(PairingProtocol.DEFAULT_DAILY_MINUTES)
    val dailyMinutes: StateFlow<Int> = _dailyMinutes.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _errorRes = MutableStateFlow<Int?>(null)
    val errorRes: StateFlow<Int?> = _errorRes.asStateFlow()

    private val _opened = MutableStateFlow(false)
    val opened: StateFlow<Boolean> = _opened.asStateFlow()

    fun onCodeChange(raw: String) {
        // Drops non-digits and truncates to PairingCode.LENGTH; with a length of 4, "12a345"
        // becomes "1234".
        _code.value = raw.filter(Char::isDigit).take(PairingCode.LENGTH)
        _errorRes.value = null
    }

    fun onChildNameChange(raw: String) {
        _childName.value = PairingProtocol.sanitizeChildName(raw)
    }

    fun onDailyMinutesChange(minutes: Int) {
        // Out-of-range values clamp to the nearest bound rather than being rejected.
        _dailyMinutes.value = minutes.coerceIn(PairingProtocol.MINUTES_MIN, PairingProtocol.MINUTES_MAX)
    }

    /** 成功时把 [opened] 切到 true；失败时把对应的错误文案放进 [errorRes]。 */
    fun openDoor() {
        // Ignores taps while the code is incomplete or a request is still running.
        if (_code.value.length != PairingCode.LENGTH || _busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _errorRes.value = null
            try {
                pairing.open(code = _code.value, childName = _childName.value, dailyMinutes = _dailyMinutes.value)
                _opened.value = true
            } catch (e: PairingException) {
                // Only the Missing kind has its own message; every other kind maps to
                // parent_pair_unavailable.
                _errorRes.value = when (e.kind) {
                    PairingException.Kind.Missing -> R.string.parent_pair_missing
                    else -> R.string.parent_pair_unavailable
                }
            } finally {
                // Runs on success and failure alike, so the form becomes usable again.
                _busy.value = false
            }
        }
    }
}
