package me.rensalio.xiaotonghua

import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import me.rensalio.xiaotonghua.parent.parentSettingsStore
import me.rensalio.xiaotonghua.standin.BackendStandIn
import me.rensalio.xiaotonghua.standin.FakeAndroidKeyStore
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * What the app can't have here, ready before it starts: the device keystore and the backend
 * stand-ins (stubs/), with the app pointed at the backend. Robolectric makes a new Application
 * for each test, but the settings DataStore and androidx's view model factory are process-wide,
 * so the one starts empty and the other forgets the last test's Application.
 */
class StandInsRule : ExternalResource() {
    lateinit var backend: BackendStandIn
        private set

    override fun before() {
        FakeAndroidKeyStore.install()
        backend = BackendStandIn.start()
        System.setProperty(API_PROPERTY, backend.baseUrl)
        runBlocking { RuntimeEnvironment.getApplication().parentSettingsStore.edit { it.clear() } }
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }

    override fun after() {
        backend.stop()
        System.clearProperty(API_PROPERTY)
    }

    companion object {
        const val API_PROPERTY = "xiaotonghua.api"
    }
}
