// Stand-in for the Phosphor icon library: the Regular weight group (see PhosphorIcons.kt).
package com.adamglin.phosphoricons

import com.adamglin.PhosphorIcons

object Regular

val PhosphorIcons.Regular: Regular get() = com.adamglin.phosphoricons.Regular
