// Not a stand-in and not a test: starts the app as its host would. Robolectric creates MainActivity
// and runs it (with the server named by -Dapp.server saved first, as a user who added it leaves it),
// then draws its screen into a PNG (-Dapp.png). Surefire doesn't pick this class; README has the command.
package com.obletec.hermex.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.obletec.hermex.MainActivity
import com.obletec.hermex.data.SecureStore
import com.obletec.hermex.data.ServerConfig
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    @Test fun run() {
        System.getProperty("app.server").orEmpty().ifBlank { null }?.let { url ->
            val server = ServerConfig(name = "Stand-in", url = url, password = System.getProperty("app.password").orEmpty())
            SecureStore(RuntimeEnvironment.getApplication()).saveServers(listOf(server), server.id)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper runs what the network threads post to it while the app connects and draws.
        repeat(60) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("app.png") ?: "target/app.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote $file (${bitmap.width}x${bitmap.height})")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
