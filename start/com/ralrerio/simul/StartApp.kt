// The start command (see README.md), not a test: runs MainActivity under Robolectric, this app's
// host here, with the referral stand-in server on 127.0.0.1 and simul.referral.url pointing at
// it. -Ddemo=talk|lecture|text and -Dlayout=auto|face|side become the intent extras. It prints the
// text on the screen (the Compose semantics tree) and writes target/start/screen.png.
package com.ralrerio.simul

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import referralserver.ReferralServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = ReferralServer()
        System.setProperty("simul.referral.url", server.start())
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        listOf("demo", "layout").forEach { key -> System.getProperty(key)?.let { intent.putExtra(key, it) } }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitForIdle()
            println(compose.onRoot().printToString(Int.MAX_VALUE))
            val out = File("target/start/screen.png")
            out.parentFile!!.mkdirs()
            out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
        server.stop()
    }
}
