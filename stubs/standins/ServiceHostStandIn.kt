/*
 * Stands in for Android's starting of services: Robolectric records Context.startService but runs
 * no service. This shadow of ContextImpl (listed in src/test/resources/robolectric.properties)
 * hands each started intent, on the main looper, to one running instance of the named service,
 * created on its first start in each test's application, as the system does; the app's device service
 * (DeviceCommunicationService) runs this way in the tests and the start command.
 */
package standins

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowContextImpl

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowServiceHost : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? {
        val name = super.startService(service)
        val className = service.component?.className ?: return name
        Handler(Looper.getMainLooper()).post {
            // A service left running by an earlier test belongs to that test's application: it is
            // stopped and the service created anew for this one.
            val app = RuntimeEnvironment.getApplication()
            val stale = services[className]?.takeIf { it.application !== app }
            if (stale != null) {
                services.remove(className)
                runCatching { stale.onDestroy() }
            }
            // Creating the service runs the main looper's waiting tasks, among them later starts of
            // the same service: those wait for it, and are handed to it after this one, in order.
            waiting[className]?.let { it += service; return@post }
            val running = services[className] ?: run {
                waiting[className] = mutableListOf()
                @Suppress("UNCHECKED_CAST")
                val created = Robolectric.buildService(Class.forName(className) as Class<Service>).create().get()
                services[className] = created
                created.onStartCommand(service, 0, ++startId)
                waiting.remove(className)?.forEach { created.onStartCommand(it, 0, ++startId) }
                return@post
            }
            running.onStartCommand(service, 0, ++startId)
        }
        return name
    }

    companion object {
        private val services = HashMap<String, Service>()
        private val waiting = HashMap<String, MutableList<Intent>>()
        private var startId = 0

        @JvmStatic
        @Resetter
        fun stopServices() {
            services.values.forEach { runCatching { it.onDestroy() } }
            services.clear()
            waiting.clear()
        }
    }
}
