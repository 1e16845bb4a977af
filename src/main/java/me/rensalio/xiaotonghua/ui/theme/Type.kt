package me.rensalio.xiaotonghua.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import me.rensalio.xiaotonghua.R

/** Body copy: the system sans-serif. */
val BodySans: FontFamily = FontFamily.SansSerif

/** Rounded display face for titles and big numbers. */
val KuaiLe: FontFamily = FontFamily(Font(R.font.zcool_kuaile))

/** Serif headings (voiceprint pages). */
val HeadingSerif: FontFamily = FontFamily.Serif
