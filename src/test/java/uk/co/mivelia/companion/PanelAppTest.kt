package uk.co.mivelia.companion

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import stubs.PanelStub

/** Records every write the app makes to the panel's characteristic, one after another. */
@Implements(BluetoothGatt::class)
class RecordingGatt : ShadowBluetoothGatt() {
    @Implementation
    public override fun writeCharacteristic(c: BluetoothGattCharacteristic): Boolean {
        writes.add(c.value.copyOf())
        return super.writeCharacteristic(c)
    }

    companion object {
        val writes = mutableListOf<ByteArray>()
    }
}

/**
 * Runs MainActivity against the panel stand-in in stubs/ on 127.0.0.2, port 80; over Bluetooth,
 * Robolectric's shadows are the radio and the stand-in's answers come back as notifications.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingGatt::class])
abstract class PanelAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val token = "0123456789abcdef0123456789abcdef"
    val panel: PanelStub = PanelStub("127.0.0.2", token).start()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var vm: DisplayViewModel
    val app: Context get() = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter
        get() = app.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setState(BluetoothAdapter.STATE_ON) }

    /** Starts the app; with [onWifi] the panel's address and token are already saved. */
    fun launch(onWifi: Boolean = true) {
        // The view model factory is a process-wide singleton holding the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        RecordingGatt.writes.clear()
        Frames.setPanelSize(64, 32)   // a new process starts at the default size
        if (onWifi) {
            app.getSharedPreferences("thedisplay", Context.MODE_PRIVATE).edit()
                .putString("host", panel.address).putString("token", token).commit()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[DisplayViewModel::class.java] }
        advance(50)
        if (onWifi && panel.isRunning()) until { vm.lanReachable.value }
    }

    @After
    fun stopPanel() {
        if (::scenario.isInitialized) scenario.close()
        panel.stop()
    }

    /** Lets the app's timers run [ms] further on the main looper. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    /** Waits for [cond], letting the main looper's clock run meanwhile. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "still waiting after $timeoutMs ms; the panel had ${panel.commands} and ${panel.msgs}" }
            Thread.sleep(5)
            advance(10)
        }
    }

    fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the [index]th node showing [text]. */
    fun tap(text: String, index: Int = 0) {
        until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size > index }
        compose.onAllNodes(hasText(text))[index].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun tab(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.waitForIdle()
    }

    fun sent(cmd: String) = until { panel.commands.contains(cmd) }

    /** Answers the activity the app started for a result (a picker, the recogniser) with [data]. */
    fun respond(data: Intent) = scenario.onActivity { a ->
        val started = generateSequence { shadowOf(a).nextStartedActivityForResult }
            .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** A picture file for the pickers: white, [w] by [h]. */
    fun photo(w: Int, h: Int): Intent {
        val f = File(app.cacheDir, "photo.png")
        f.outputStream().use {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Intent().setData(Uri.fromFile(f))
    }

    /** The stand-in's frame, as a bitmap. */
    fun frame(): Bitmap = Frames.fromRgb565(panel.frame!!)!!

    // ---- Bluetooth ----
    lateinit var gatt: BluetoothGatt
    private lateinit var tx: BluetoothGattCharacteristic
    private var answered = 0

    /** The panel at [address] answering the app's connection with the panel's UART service. */
    fun linkBle(address: String = "AA:BB:CC:DD:EE:01") {
        val device = adapter.getRemoteDevice(address)
        until { shadowOf(device).bluetoothGatts.isNotEmpty() }
        gatt = shadowOf(device).bluetoothGatts.last()
        val service = BluetoothGattService(BleClient.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        tx = BluetoothGattCharacteristic(BleClient.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(BleClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx)
        service.addCharacteristic(BluetoothGattCharacteristic(
            BleClient.RX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        Shadow.extract<ShadowBluetoothGatt>(gatt).addDiscoverableService(service)
        Shadow.extract<ShadowBluetoothGatt>(gatt).allowCharacteristicNotification(tx)
        answered = 0
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        until { vm.ble.connected.value }
    }

    /** The lines written over Bluetooth so far. */
    fun bleLines(): List<String> =
        String(RecordingGatt.writes.fold(ByteArray(0)) { a, b -> a + b }).split('\n').dropLast(1)

    /** The panel notifies [text]. */
    @Suppress("DEPRECATION")
    fun notify(text: String) {
        tx.value = text.toByteArray()
        vm.ble.gattCallback.onCharacteristicChanged(gatt, tx)
        compose.waitForIdle()
    }

    /** The panel answers every line written since the last call, as notifications. */
    fun answerBle() {
        val lines = bleLines()
        for (l in lines.drop(answered)) notify(panel.answer(l) + "\n")
        answered = lines.size
    }
}
