package nodomain.freeyourgadget.gadgetbridge

import android.app.Activity
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standins.StandIns
import java.io.File
import java.time.Duration

/**
 * Starts the program the way Android starts it, with Robolectric as the host: the Application
 * from the manifest, then the launcher activity, or the activity given as -Dactivity=<class>
 * with -Dextras=key=value,key2=value2 (string extras; key:int=, key:long=, key:bool= for others,
 * key:device=<address> for a device the user added) and -Ddata=<file> as its data;
 * -Dtab=<n> selects a main-screen tab (0 Today, 1 Workouts, 2 Devices, 3 Settings).
 * Runs the main looper for -Dseconds (default 2), prints the visible texts and writes a PNG of
 * the screen. The stand-ins (stubs/) start first and the app's settings point at them. Run it with
 * the command in README.md; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartProgram {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<GBApplication>()
        StandIns.start(app)
        val name = System.getProperty("activity").orEmpty()
        val intent = if (name.isEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_MAIN).setClassName(app, name)
        }
        for (extra in System.getProperty("extras").orEmpty().split(',').filter { it.contains('=') }) {
            val (key, value) = extra.split('=', limit = 2)
            when {
                key.endsWith(":int") -> intent.putExtra(key.removeSuffix(":int"), value.toInt())
                key.endsWith(":long") -> intent.putExtra(key.removeSuffix(":long"), value.toLong())
                key.endsWith(":bool") -> intent.putExtra(key.removeSuffix(":bool"), value.toBoolean())
                key.endsWith(":device") -> intent.putExtra(key.removeSuffix(":device"), app.deviceManager.getDeviceByAddress(value))
                else -> intent.putExtra(key, value)
            }
        }
        System.getProperty("data")?.let { intent.data = android.net.Uri.fromFile(File(it).absoluteFile) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        System.getProperty("tab")?.let { (activity as? ControlCenterv2)?.navigateToVitaBridgeTab(it.toInt()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(System.getProperty("seconds", "2").toLong()))

        println("== ${activity.javaClass.name}: visible texts")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/${activity.javaClass.simpleName}.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
