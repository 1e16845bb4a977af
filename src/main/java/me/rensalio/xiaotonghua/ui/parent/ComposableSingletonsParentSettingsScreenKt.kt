package me.rensalio.xiaotonghua.ui.parent

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas shared by the parent settings screen.
internal object `ComposableSingletons$ParentSettingsScreenKt` {
    /**
     * Each lambda is created once, when this object is first used, and shared by every caller, so
     * recomposition sees the same instance each time. The first argument is the group key and must
     * stay distinct from the others here. Passing false leaves the lambda untracked. The cast
     * works because the returned instance accepts (Composer, Int).
     */
    internal var lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
        489982275,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$1`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
        -1224789268,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$2`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(
        -712711157,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$3`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(
        -200633046,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$4`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(
        311445065,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$5`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_6: (Composer, Int) -> Unit = composableLambdaInstance(
        823523176,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$6`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_7: (Composer, Int) -> Unit = composableLambdaInstance(
        -1331475939,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$7`.INSTANCE
    ) as (Composer, Int) -> Unit

    internal var lambda_8: (Composer, Int) -> Unit = composableLambdaInstance(
        -544812393,
        false,
        `ComposableSingletons$ParentSettingsScreenKt$8`.INSTANCE
    ) as (Composer, Int) -> Unit
}
