// Stand-in for the Phosphor icon library: PushPin is a placeholder, one solid disc (see PhosphorIcons.kt).
package com.adamglin.phosphoricons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.adamglin.phosphoricons.Regular

val Regular.PushPin: ImageVector by lazy {
    ImageVector.Builder("PushPin", 24.dp, 24.dp, 24f, 24f).apply {
        path(fill = SolidColor(Color.Black)) {
            moveTo(12f, 4f)
            arcTo(8f, 8f, 0f, true, true, 11.99f, 4f)
            close()
        }
    }.build()
}
