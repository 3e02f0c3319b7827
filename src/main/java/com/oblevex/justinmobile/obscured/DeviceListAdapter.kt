/*
 * Holds scan results for a list adapter, one entry per device address, and picks the entry with
 * the lowest path loss. addOrUpdateDevice either replaces an entry with the same address or
 * appends a new one. getView returns null, so the adapter supplies counts, items and ids but no
 * views.
 */
package com.oblevex.justinmobile.obscured

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.oblevex.justinmobile.sdk.common.OpenForTesting

@OpenForTesting
open class DeviceListAdapter: BaseAdapter()
{
    private val devices = ArrayList<ScanResult2>()

    fun addOrUpdateDevice(device: ScanResult2)
    {
        // Matching is by getAddress(), so repeated scans of one device keep a single entry in its
        // first position, with the newest data.
        val existingIndex = devices.indexOfLast { it.getAddress() == device.getAddress() }
        if (existingIndex >= 0)
            devices[existingIndex] = device
        else
            devices.add(device)
    }

    override fun getCount(): Int
    {
        return devices.size
    }

    override fun getItem(i: Int): Any
    {
        return devices[i]
    }

    override fun getItemId(i: Int): Long
    {
        // Two devices with equal pathLoss share an id.
        return devices[i].pathLoss.toLong() // The path loss serves as item id
    }

    override fun getView(i: Int, view: View, viewGroup: ViewGroup): View?
    {
        return null // No views are provided
    }

    fun getDevice(position: Int): ScanResult2
    {
        return devices[position]
    }

    fun getMinDevice(): ScanResult2?
    {
        // Returns null when the list is empty; on ties the earliest entry wins.
        return devices.minByOrNull { it.pathLoss }
    }

    fun clearDevices()
    {
        devices.clear()
    }
}
