package com.talrivan.chiaki.stream

import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DeviceProductInfo
import android.hardware.display.DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN
import android.hardware.display.DeviceProductInfo.CONNECTION_TO_SINK_DIRECT
import android.hardware.display.DeviceProductInfo.CONNECTION_TO_SINK_TRANSITIVE
import android.hardware.display.DeviceProductInfo.CONNECTION_TO_SINK_UNKNOWN
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.view.Display
import android.view.DisplayInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowDisplayManagerGlobal

@RunWith(RobolectricTestRunner::class)
class SecondScreenTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val displayManager: DisplayManager = context.getSystemService(DisplayManager::class.java)!!

    private fun add(name: String, type: Int = 2, flags: Int = Display.FLAG_PRESENTATION): Int {
        val id = ShadowDisplayManager.addDisplay("", type)
        shadowOf(displayManager.getDisplay(id)).apply { setName(name); setFlags(flags) }
        return id
    }

    // Robolectric's DisplayConfig carries no product info, so the DisplayInfo is handed back whole.
    private fun connect(id: Int, connection: Int) {
        val global = DisplayManagerGlobal.getInstance()
        val info = global.getDisplayInfo(id)
        info.deviceProductInfo = DeviceProductInfo(null, null, null, null, null, connection)
        ShadowDisplayManagerGlobal::class.java
            .getDeclaredMethod("changeDisplay", Int::class.java, DisplayInfo::class.java)
            .apply { isAccessible = true }
            .invoke(Shadow.extract(global), id, info)
    }

    private fun display(id: Int) = displayManager.getDisplay(id)

    @Test
    fun findPicksSwitchedOnPlainPresentationDisplay() {
        val own = add("Own")
        add("Wifi", type = 3)
        add("Virtual", type = 5)
        add("HDMI-1")
        connect(add("Panel"), CONNECTION_TO_SINK_DIRECT)
        add("Not presentation", flags = 0)
        shadowOf(display(add("Off"))).setState(Display.STATE_OFF)
        assertNull(SecondScreen.find(context, own))

        val plain = add("Display 2")
        assertEquals(plain, SecondScreen.find(context, own)?.displayId)
    }

    @Test
    fun findPrefersBuiltInConnection() {
        add("Display 1")
        val builtIn = add("Display 2")
        connect(builtIn, CONNECTION_TO_SINK_BUILT_IN)
        assertEquals(builtIn, SecondScreen.find(context, Display.DEFAULT_DISPLAY)?.displayId)
    }

    @Test
    fun describeAllListsEveryDisplayAndTagsMonitors() {
        shadowOf(display(Display.DEFAULT_DISPLAY)).apply { setName("Built-in"); setFlags(0) }
        connect(Display.DEFAULT_DISPLAY, CONNECTION_TO_SINK_UNKNOWN)
        connect(add("Display 2"), CONNECTION_TO_SINK_TRANSITIVE)
        assertEquals(
            "display 0 \"Built-in\", type 0, connection null, flags 0; " +
                "display 1 \"Display 2\", type 2, connection 3, flags 8 (TV/monitor)",
            SecondScreen.describeAll(context),
        )
        val noDisplayManager = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? = null
        }
        assertNull(SecondScreen.describeAll(noDisplayManager))
    }

    @Test
    fun isMonitorTrustsConnectionBeforeName() {
        val direct = add("Display 2").also { connect(it, CONNECTION_TO_SINK_DIRECT) }
        val transitive = add("Display 3").also { connect(it, CONNECTION_TO_SINK_TRANSITIVE) }
        val builtIn = add("hdmi-1").also { connect(it, CONNECTION_TO_SINK_BUILT_IN) }
        assertTrue(SecondScreen.isMonitor(display(direct)))
        assertTrue(SecondScreen.isMonitor(display(transitive)))
        assertFalse(SecondScreen.isMonitor(display(builtIn)))
    }

    @Test
    fun isMonitorFallsBackToCableNamesWithoutConnection() {
        assertTrue(SecondScreen.isMonitor(display(add("HDMI-1"))))
        assertTrue(SecondScreen.isMonitor(display(add("Ext DisplayPort"))))
        assertTrue(SecondScreen.isMonitor(display(add("dp-2"))))
        assertFalse(SecondScreen.isMonitor(display(add("Display 2 dp"))))
    }
}
