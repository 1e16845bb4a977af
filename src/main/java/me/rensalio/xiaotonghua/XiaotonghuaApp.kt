package me.rensalio.xiaotonghua

import android.app.Application
import me.rensalio.xiaotonghua.di.AppContainer

/** The application: holds the one [AppContainer] the view models share. */
class XiaotonghuaApp : Application() {
    /** Built on first use, by the first screen that needs it. */
    val container: AppContainer by lazy { AppContainer(this) }
}
