// Stand-in for the Phosphor icon library (com.adamglin:phosphor-icon), which no registry here serves:
// only the names the app uses, each icon a plain placeholder of one solid shape.
package com.adamglin

object PhosphorIcons
