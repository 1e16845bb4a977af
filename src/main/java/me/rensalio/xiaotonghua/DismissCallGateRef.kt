/*
 * Callable object whose invocation forwards to the view model's dismissCallGate.
 */
package me.rensalio.xiaotonghua

import me.rensalio.xiaotonghua.call.CallViewModel

private class DismissCallGateRef(
    private val viewModel: CallViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissCallGate()
}
