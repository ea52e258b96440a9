/*
 * Picks a second presentation display for the stream and builds text describing every display the
 * system reports. find and describeAll share isMonitor and the private connection and type
 * readers, so the monitor test that excludes displays in find also tags entries in the
 * diagnostics. Each reader returns null when its value cannot be read. No state is kept, and every
 * call queries DisplayManager afresh.
 */
package com.talrivan.chiaki.stream

import android.content.Context
import android.hardware.display.DeviceProductInfo
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display

/**
 * Detection of a second display to show the stream on, plus diagnostics describing the
 * displays the system reports.
 */
object SecondScreen {

    // Display type values read reflectively (android.view.Display does not expose getType publicly).
    private const val TYPE_WIFI = 3
    private const val TYPE_VIRTUAL = 5

    /** Android 12 reports how the sink is attached; [DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN] = panel. */
    private fun connection(display: Display): Int? {
        // Before Android 12 no connection type is read, so callers get null and use their
        // fallbacks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        val type = display.deviceProductInfo?.connectionToSinkType
        // UNKNOWN is folded into null so callers handle one no-information case.
        return if (type == DeviceProductInfo.CONNECTION_TO_SINK_UNKNOWN) null else type
    }

    /**
     * Heuristic "is this a TV/monitor reachable over a cable", shared so the selector and the
     * detection diagnostics cannot drift apart.
     */
    fun isMonitor(display: Display): Boolean {
        val connection = connection(display)
        if (connection == DeviceProductInfo.CONNECTION_TO_SINK_DIRECT
            || connection == DeviceProductInfo.CONNECTION_TO_SINK_TRANSITIVE
        ) return true
        // Built-in is decided before the name check, so a built-in panel named "hdmi-1" still
        // returns false.
        if (connection == DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN) return false

        // Without a known connection type, fall back to cable markers in the display name.
        val name = display.name.lowercase()
        // Example: "DP-1" lowercases to "dp-1" and matches the prefix, while "Display 2" matches
        // nothing and returns false.
        return "hdmi" in name || "displayport" in name || name.startsWith("dp")
    }

    private fun type(display: Display): Int? = try {
        // Any reflection failure or non-Int result gives null, which passes both type filters in
        // find.
        Display::class.java.getMethod("getType").invoke(display) as? Int
    } catch (e: Exception) {
        null
    }

    fun describe(display: Display): String {
        // Type and connection print as null when they cannot be read.
        return "display ${display.displayId} \"${display.name}\", type ${type(display)}, connection ${connection(display)}, flags ${display.flags}"
    }

    /**
     * Null only when DisplayManager is unavailable.
     */
    fun describeAll(context: Context): String? =
        context.getSystemService(DisplayManager::class.java)?.displays?.joinToString("; ") { display ->
            describe(display) + if (isMonitor(display)) " (TV/monitor)" else ""
        }

    /**
     * Presentation display other than [ownDisplayId] that is switched on and is neither a Wi-Fi,
     * virtual nor monitor display; built-in connections are preferred, otherwise the first match wins.
     */
    fun find(context: Context, ownDisplayId: Int): Display? {
        val displayManager = context.getSystemService(DisplayManager::class.java) ?: return null
        val presentation = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            ?: return null
        // Built-in connections rank 0 and others rank 1. minByOrNull keeps the first of equal
        // keys, so list order breaks ties, and an empty list gives null.
        return presentation
            .filter { it.displayId != ownDisplayId && it.state == Display.STATE_ON }
            .filter { type(it) != TYPE_WIFI && type(it) != TYPE_VIRTUAL && !isMonitor(it) }
            .minByOrNull { if (connection(it) == DeviceProductInfo.CONNECTION_TO_SINK_BUILT_IN) 0 else 1 }
    }
}
