/*
 * Tests, under Robolectric, how SecondScreen picks a second display, describes all displays and
 * decides which ones count as monitors. Each test registers displays through add, which sets name
 * and flags on the shadow display and, when given a connection, routes it through connect into the
 * display's DeviceProductInfo. Displays added earlier in a test stay registered, so the order of
 * add calls decides what find sees at each assertion.
 */
package com.talrivan.chiaki.stream

import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DeviceProductInfo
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

    /**
     * Returns the new display's id; type 2 matches Display.TYPE_EXTERNAL, and a null connection
     * leaves product info unset.
     */
    private fun add(name: String, type: Int = 2, flags: Int = Display.FLAG_PRESENTATION, connection: Int? = null): Int {
        val id = ShadowDisplayManager.addDisplay("", type)
        shadowOf(display(id)).apply { setName(name); setFlags(flags) }
        connection?.let { connect(id, it) }
        return id
    }

    // Robolectric's DisplayConfig carries no product info, so the DisplayInfo is handed back whole.
    private fun connect(id: Int, connection: Int) {
        val global = DisplayManagerGlobal.getInstance()
        val info = global.getDisplayInfo(id)
        // Only the connection kind is filled in; every other product field stays null.
        info.deviceProductInfo = DeviceProductInfo(null, null, null, null, null, connection)
        // changeDisplay is not public on the shadow, so it is reached by reflection to push the
        // edited info back, which lets later getDisplay calls see the connection.
        ShadowDisplayManagerGlobal::class.java
            .getDeclaredMethod("changeDisplay", Int::class.java, DisplayInfo::class.java)
            .apply { isAccessible = true }
            .invoke(Shadow.extract(global), id, info)
    }

    private fun display(id: Int) = displayManager.getDisplay(id)

    @Test
    fun findPicksSwitchedOnPlainPresentationDisplayAndPrefersBuiltIn() {
        val own = add("Own")
        add("Wifi", type = 3)
        add("Virtual", type = 5)
        add("HDMI-1")
        add("Not presentation", flags = 0)
        shadowOf(display(add("Off"))).setState(Display.STATE_OFF)
        // The caller's own display is excluded, and every other display fails a check: its type,
        // missing presentation flag, off state, or a monitor-like name.
        assertNull(SecondScreen.find(context, own))

        val plain = add("Display 2")
        assertEquals(plain, SecondScreen.find(context, own)?.displayId)
        val builtIn = add("Display 3", connection = DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN)
        // The built-in connection wins even though the plain display was added first.
        assertEquals(builtIn, SecondScreen.find(context, own)?.displayId)
    }

    @Test
    fun describeAllListsEveryDisplayAndTagsMonitors() {
        shadowOf(display(Display.DEFAULT_DISPLAY)).apply { setName("Built-in"); setFlags(0) }
        // An unknown connection is reported as "connection null" in the description below.
        connect(Display.DEFAULT_DISPLAY, DeviceProductInfo.CONNECTION_TO_SINK_UNKNOWN)
        add("Display 2", connection = DeviceProductInfo.CONNECTION_TO_SINK_TRANSITIVE)
        // Flags 8 is FLAG_PRESENTATION, and the transitive connection (3) earns the TV/monitor
        // tag.
        assertEquals(
            "display 0 \"Built-in\", type 0, connection null, flags 0; " +
                "display 1 \"Display 2\", type 2, connection 3, flags 8 (TV/monitor)",
            SecondScreen.describeAll(context),
        )
        // With no DisplayManager available, describeAll returns null rather than an empty string.
        val noDisplayManager = object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? = null
        }
        assertNull(SecondScreen.describeAll(noDisplayManager))
    }

    @Test
    fun isMonitorTrustsConnectionBeforeName() {
        fun monitor(name: String, connection: Int? = null) =
            SecondScreen.isMonitor(display(add(name, connection = connection)))
        assertTrue(monitor("Display 2", DeviceProductInfo.CONNECTION_TO_SINK_DIRECT))
        assertTrue(monitor("Display 3", DeviceProductInfo.CONNECTION_TO_SINK_TRANSITIVE))
        // A built-in connection overrides a name that would otherwise mark a monitor.
        assertFalse(monitor("hdmi-1", DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN))
        // Without a connection the name decides.
        assertTrue(monitor("HDMI-1"))
        assertTrue(monitor("Ext DisplayPort"))
        assertTrue(monitor("dp-2"))
        // A trailing "dp" word is not enough, whereas "dp-2" counts.
        assertFalse(monitor("Display 2 dp"))
    }
}
