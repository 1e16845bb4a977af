/*
 * Loads string resources and replaces every literal "小安" with the companion name read from
 * LocalCompanionName, which stays "小安" when no provider is set, so the replacement then changes
 * nothing.
 */
package me.rensalio.xiaotonghua.ui.copy

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.res.stringResource

/**
 * 当前陪伴名。默认 "小安"。
 * 所有需要把"小安"换成用户名的 copy 走 [LocalCompanionName] + [companionString]。
 */
val LocalCompanionName: ProvidableCompositionLocal<String> = compositionLocalOf { "小安" }

/** stringResource + 把 "小安" 替换成用户起的名字。 */
@Composable
fun companionString(@StringRes resId: Int): String {
    val raw = stringResource(resId)
    val name = LocalCompanionName.current
    return raw.replace("小安", name)
}

@Composable
fun companionString(@StringRes resId: Int, vararg formatArgs: Any): String {
    // The arguments are formatted into the string before the replacement, so a "小安" passed inside
    // a format argument is replaced too.
    val raw = stringResource(resId, *formatArgs)
    val name = LocalCompanionName.current
    return raw.replace("小安", name)
}
