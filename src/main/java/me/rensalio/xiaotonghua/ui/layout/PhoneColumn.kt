package me.rensalio.xiaotonghua.ui.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.rensalio.xiaotonghua.ui.theme.cream

/**
 * Baseline phone design width in dp. The content column is capped at this width.
 */
const val PhoneDesignWidth = 390

/// Phone design column wrapper: outer full canvas is [cream]; inner content is capped
/// to [PhoneDesignWidth] so 390dp-designed cards do not stretch on large phones.
@Composable
fun PhoneColumn(
    modifier: Modifier = Modifier,
    color: Color = cream,
    // padded=true（默认）：24dp 水平 + 20dp 底 padding。
    padded: Boolean = true,
    // scrollable=true（默认）：套 verticalScroll。
    // scrollable=false：不滚动，超出部分裁剪掉。
    scrollable: Boolean = true,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background fills the whole canvas, including the side margins beside a capped column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color),
        // TopCenter：大屏上 Column 水平居中。
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to 390dp: 360dp
        // on a 360dp phone, and 390dp centred on a 430dp one.
        Column(
            // 宽度最多 PhoneDesignWidth，高度填满父 Box。
            modifier = Modifier
                .widthIn(max = PhoneDesignWidth.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .then(
                    if (scrollable) {
                        // fillMaxHeight before this keeps the scroll viewport at the screen
                        // height. The padding added after it sits inside the scrolled content, so
                        // the 20dp bottom gap follows the last child.
                        Modifier.verticalScroll(rememberScrollState())
                    } else Modifier.clipToBounds()
                )
                .then(if (padded) Modifier.padding(start = 24.dp, end = 24.dp, bottom = 20.dp) else Modifier),
            horizontalAlignment = horizontalAlignment,
        ) {
            content()
        }
    }
}
