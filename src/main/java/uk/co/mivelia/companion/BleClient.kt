package uk.co.mivelia.companion

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Bluetooth LE link to the panel. The panel speaks a line protocol over a UART-style service:
 * lines go out as writes to one characteristic and come back as notifications of another. A
 * missing permission or Bluetooth being off leaves it idle.
 */
class BleClient(context: Context) {

    /** A panel found by the scan; its advertisement may carry its Wi-Fi address. */
    data class Panel(val device: BluetoothDevice, val scanRecord: ScanRecord?) {
        val name: String get() = scanRecord?.deviceName ?: device.address
        // Four bytes of service data under the panel's service UUID.
        val ip: String?
            get() = scanRecord?.getServiceData(ParcelUuid(SERVICE))?.takeIf { it.size >= 4 }
                ?.take(4)?.joinToString(".") { (it.toInt() and 0xFF).toString() }
    }

    private val app = context.applicationContext
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)?.adapter

    private val found = MutableStateFlow<List<Panel>>(emptyList())
    val scanResults: StateFlow<List<Panel>> = found
    private val up = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = up
    private val incoming = MutableSharedFlow<String>(extraBufferCapacity = 1024)
    val lines: Flow<String> = incoming

    @Volatile
    var maxPayload = 20
        private set

    private var gatt: BluetoothGatt? = null
    private var rx: BluetoothGattCharacteristic? = null
    private val queue = ArrayDeque<ByteArray>()
    private var writing = false
    private val partial = StringBuilder()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val p = Panel(result.device, result.scanRecord)
            val list = found.value
            val i = list.indexOfFirst { it.device.address == p.device.address }
            found.value = if (i < 0) list + p else list.toMutableList().also { it[i] = p }
        }
    }

    fun startScan() {
        try {
            adapter?.bluetoothLeScanner?.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback,
            )
        } catch (_: SecurityException) {
        } catch (_: IllegalStateException) {
        }
    }

    fun stopScan() {
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
        } catch (_: IllegalStateException) {
        }
    }

    /** Link to the panel at [address], closing any earlier link. */
    fun connect(address: String) {
        disconnect()
        gatt = try {
            adapter?.getRemoteDevice(address)
                ?.connectGatt(app, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) { null } catch (_: IllegalArgumentException) { null }
    }

    fun disconnect() {
        val g = gatt ?: return
        gatt = null
        try { g.disconnect(); g.close() } catch (_: SecurityException) {}
        dropped()
    }

    private fun dropped() {
        synchronized(queue) { queue.clear(); writing = false; partial.setLength(0) }
        rx = null
        maxPayload = 20
        up.value = false
    }

    /** Queues [line] and a newline in writes of at most [maxPayload] bytes; false when not linked. */
    fun send(line: String): Boolean {
        if (!up.value || rx == null) return false
        val bytes = (line + "\n").toByteArray()
        synchronized(queue) {
            for (off in bytes.indices step maxPayload) {
                queue.addLast(bytes.copyOfRange(off, minOf(off + maxPayload, bytes.size)))
            }
        }
        pump()
        return true
    }

    /** Writes still queued, the one in flight included. */
    fun pending(): Int = synchronized(queue) { queue.size + if (writing) 1 else 0 }

    // One GATT write at a time: the next goes out when the last one is acknowledged.
    @Suppress("DEPRECATION")
    private fun pump() {
        val g = gatt ?: return
        val c = rx ?: return
        val next = synchronized(queue) {
            if (writing) return
            queue.removeFirstOrNull()?.also { writing = true }
        } ?: return
        val ok = try {
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            c.value = next
            g.writeCharacteristic(c)
        } catch (_: SecurityException) { false }
        // A write the stack refuses is dropped, so the queue keeps moving.
        if (!ok) { synchronized(queue) { writing = false }; pump() }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    internal val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (g != gatt) return
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
                else if (newState == BluetoothProfile.STATE_DISCONNECTED) { gatt = null; g.close(); dropped() }
            } catch (_: SecurityException) {}
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE) ?: return
            val tx = service.getCharacteristic(TX) ?: return
            rx = service.getCharacteristic(RX) ?: return
            try {
                g.setCharacteristicNotification(tx, true)
                val cccd = tx.getDescriptor(CCCD)
                if (cccd != null) {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (g.writeDescriptor(cccd)) return
                }
                askMtu(g)
            } catch (_: SecurityException) {}
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD) askMtu(g)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) maxPayload = mtu - 3
            up.value = true
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            synchronized(queue) { writing = false }
            pump()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            if (c.uuid != TX) return
            val text = String(c.value ?: return)
            val done = synchronized(queue) {
                partial.append(text)
                val cut = partial.lastIndexOf("\n")
                if (cut < 0) return
                val whole = partial.substring(0, cut)
                partial.delete(0, cut + 1)
                whole.split('\n')
            }
            for (l in done) l.trimEnd('\r').takeIf { it.isNotEmpty() }?.let { incoming.tryEmit(it) }
        }
    }

    // A larger MTU lets a write carry more than 20 bytes; the link counts as up either way.
    private fun askMtu(g: BluetoothGatt) {
        val asked = try { g.requestMtu(247) } catch (_: SecurityException) { false }
        if (!asked) up.value = true
    }

    companion object {
        // The Nordic UART Service: the panel listens on RX and notifies on TX.
        val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
