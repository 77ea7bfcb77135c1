package com.velrirex.screen

import androidx.activity.ComponentActivity
import com.velrirex.idle
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/** An activity for a sheet shown on its own, destroyed after the test so that nothing of it runs on into the next. */
class SheetActivityRule : ExternalResource() {
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    val activity: ComponentActivity get() = controller.get()

    override fun after() {
        controller.pause().stop().destroy()
        idle()
    }
}
