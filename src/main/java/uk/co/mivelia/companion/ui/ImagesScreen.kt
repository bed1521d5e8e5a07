/*
 * Builds one scrolling Compose screen that sends pictures and commands to the panel through
 * DisplayViewModel, reading its link, busy and memory-card state as flows. Stills from built-in
 * drawables or a picked photo all pass through the local show(), which stores the bitmap in
 * currentStill before calling vm.sendStill, so the card-upload section can later upload that same
 * bitmap; starting an animation clears it again. Card actions and animations are enabled when
 * either link is up, while photo picking and uploading require Wi-Fi. SdThumbnail draws a card
 * file's thumbnail from the map the view model fills.
 */
package uk.co.mivelia.companion.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uk.co.mivelia.companion.DisplayViewModel
import uk.co.mivelia.companion.Frames
import uk.co.mivelia.companion.R

/**
 * Screen for choosing what the panel shows: built-in images, files on its memory
 * card, a picture from the phone, or one of the panel's own animations.
 */
@Composable
fun ImagesScreen(vm: DisplayViewModel) {
    // The context is used to decode drawables and the picked photo.
    val context = LocalContext.current
    val lanReachable by vm.lanReachable.collectAsState()
    val preview by vm.preview.collectAsState()
    val busy by vm.busy.collectAsState()

    var uploadName by remember { mutableStateOf("") }
    // -1 means no animation has been chosen here yet, so the eye colour picker stays hidden until
    // the Eyes button (index ANIM_EYES) is tapped.
    var selectedAnim by remember { mutableIntStateOf(-1) }
    // Held only in this screen; it reaches the panel only when the user changes it in the picker,
    // as "rgb 255 110 0" for this starting value.
    var eyeColour by remember { mutableIntStateOf(0xFFFF6E00.toInt()) }

    val sdFiles by vm.sdFiles.collectAsState()
    val sdInfo by vm.sdInfo.collectAsState()
    val sdThumbs by vm.sdThumbs.collectAsState()
    val bleConnected by vm.ble.connected.collectAsState()
    // Card buttons and animation buttons use this looser check, while photo picking and uploading
    // check lanReachable alone.
    val canReachPanel = lanReachable || bleConnected

    // Refresh the card listing whenever a link to the panel comes up.
    LaunchedEffect(lanReachable, bleConnected) { if (lanReachable || bleConnected) vm.refreshSd() }

    // The last still sent to the panel; cleared when an animation starts.
    var currentStill by remember { mutableStateOf<Bitmap?>(null) }
    var logoColour by remember { mutableIntStateOf(0xFF00E5FF.toInt()) } // cyan-ish
    var crop by remember { mutableStateOf(true) }
    // Ranges from 0.2 to 1.0 via the slider below and is read when a picked photo is converted,
    // together with crop.
    var brightness by remember { mutableFloatStateOf(1.0f) }

    // Every still goes through here so currentStill always matches the last bitmap sent; the
    // upload button depends on that.
    fun show(bmp: Bitmap) {
        currentStill = bmp
        vm.sendStill(bmp)
    }

    val scope = rememberCoroutineScope()
    // A cancelled pick delivers a null uri and does nothing.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let {
            scope.launch {
                // If decodePhoto returns null the coroutine just ends and nothing is sent. crop
                // and brightness are read at this point, so their current settings apply.
                val raw = decodePhoto(context, it) ?: return@launch
                show(Frames.fromPhoto(raw, crop, brightness))
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        PanelMirror(vm)
        // Tells the user that some actions here need Wi-Fi.
        NeedsWifiNote(!lanReachable)

        Spacer(Modifier.height(16.dp))
        Text("Built in", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row {
            OutlinedButton(
                onClick = {
                    show(BitmapFactory.decodeResource(context.resources, R.drawable.img_union_jack))
                },
                modifier = Modifier.padding(end = 8.dp),
            ) { Text("Union Jack") }

            // The drawable is decoded again on every tap and tinted with the current logoColour.
            OutlinedButton(onClick = {
                val tinted = Frames.tint(
                    BitmapFactory.decodeResource(context.resources, R.drawable.img_arcane),
                    logoColour,
                )
                show(tinted)
            }) { Text("Arcane") }
        }

        Spacer(Modifier.height(8.dp))
        Text("Logo colour", style = MaterialTheme.typography.labelMedium)
        // Choosing a colour immediately re-tints and shows the Arcane logo, replacing whatever
        // still was up.
        ColourPicker(logoColour) { argb ->
            logoColour = argb
            show(Frames.tint(BitmapFactory.decodeResource(context.resources, R.drawable.img_arcane), argb))
        }

        Spacer(Modifier.height(20.dp))
        Text("From the memory card", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        // sdInfo is blank until the view model has reported something, so a prompt stands in.
        val info = sdInfo.ifBlank { "Tap Read card to look for one." }
        // Highlighted only for text such as "sd: 12 files", which starts with "sd: " and has no
        // "no " in it; "sd: no card" stays muted.
        val infoLive = sdInfo.startsWith("sd: ") && !sdInfo.contains("no ")
        Text(
            info,
            style = MaterialTheme.typography.bodySmall,
            color = if (infoLive) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Row {
            OutlinedButton(
                onClick = { vm.rescanSd() },
                enabled = canReachPanel,
                modifier = Modifier.padding(end = 6.dp),
            ) { Text("Read card") }
            OutlinedButton(
                onClick = { vm.playSd(8) },
                enabled = canReachPanel && sdFiles.isNotEmpty(),
                modifier = Modifier.padding(end = 6.dp),
            ) { Text("Slideshow") }
            // Stop is enabled even when the card list is empty.
            OutlinedButton(onClick = { vm.stopSd() }, enabled = canReachPanel) { Text("Stop") }
        }
        if (sdFiles.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            for (name in sdFiles) {
                // Thumbnails are only requested over Wi-Fi.
                LaunchedEffect(name, lanReachable) {
                    if (lanReachable) vm.loadSdThumb(name)
                }
                ListItem(
                    headlineContent = { Text(name, style = MaterialTheme.typography.bodyMedium) },
                    leadingContent = { SdThumbnail(name, sdThumbs) },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Button(onClick = { vm.showSdFile(name) }) { Text("Show") }
                            TextButton(onClick = { vm.deleteSdFile(name) }) { Text("Delete") }
                        }
                    },
                )
                HorizontalDivider()
            }
        }

        // Uploading the current still to the card needs Wi-Fi.
        Spacer(Modifier.height(12.dp))
        Text("Put this picture on the card", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        // Matches the typed name exactly or with ".bmp" added, ignoring case: "cat" matches
        // "CAT.BMP" on the card.
        val wouldReplace = sdFiles.any {
            it.equals(uploadName, ignoreCase = true) || it.equals("$uploadName.bmp", ignoreCase = true)
        }
        // Re-runs each time the card listing changes. After uploading "cat", the new listing
        // contains "cat.bmp", so the field moves on to a fresh suggestion instead of offering to
        // overwrite it.
        LaunchedEffect(sdFiles) {
            // Keep a sensible default without clobbering something you typed yourself.
            if (uploadName.isBlank() ||
                sdFiles.any { it.equals("$uploadName.bmp", ignoreCase = true) }
            ) uploadName = vm.suggestSdName()
        }
        OutlinedTextField(
            value = uploadName,
            onValueChange = { uploadName = it },
            singleLine = true,
            label = { Text("File name") },
            supportingText = {
                Text(
                    if (wouldReplace) "Already on the card - uploading will replace it"
                    else "Saved as a .bmp in the card's root"
                )
            },
            isError = wouldReplace,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // busy is non-null while the view model is working, which blocks a second upload from
        // starting.
        val uploadReady = currentStill != null && lanReachable && busy == null
        Button(
            onClick = {
                currentStill?.let { vm.uploadToSd(uploadName.ifBlank { vm.suggestSdName() }, it) }
            },
            enabled = uploadReady,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Checked in order: with no still the label asks for one, even if the name would
            // replace an existing file.
            Text(
                when {
                    currentStill == null -> "Choose a picture first"
                    wouldReplace -> "Replace $uploadName"
                    else -> "Upload as $uploadName.bmp"
                }
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "24-bit BMP files in the card's root folder, any size - they are scaled to fit. " +
                "tools/make-sd-images.py converts a folder of photos properly on a PC.",
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(20.dp))
        Text("From your phone", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(
                selected = crop,
                onClick = { crop = true },
                label = { Text("Built in") },
                modifier = Modifier.padding(end = 6.dp),
            )
            FilterChip(
                selected = !crop,
                onClick = { crop = false },
                label = { Text("Fill") },
            )
        }
        Spacer(Modifier.height(8.dp))
        // toInt truncates, so a slider value of 0.555 shows as 55%.
        Text("Brightness  ${(brightness * 100).toInt()}%")
        Slider(value = brightness, onValueChange = { brightness = it }, valueRange = 0.2f..1f)
        Spacer(Modifier.height(4.dp))
        Button(
            onClick = { pickPhoto.launch("image/*") },
            enabled = lanReachable,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Choose an image file") }
        Spacer(Modifier.height(4.dp))
        Text("Scaled to 64x32 on the phone, so only 4 kB ever goes over the air.", style = MaterialTheme.typography.bodySmall)

        Spacer(Modifier.height(20.dp))
        Text("Animations", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            "Drawn by the panel, not the phone. They keep running with the app closed and they work over Bluetooth.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Column {
            // Each pair is destructured into a title and a description; the index i is what the
            // panel is told to play.
            ANIMATIONS.forEachIndexed { i, (name, blurb) ->
                OutlinedButton(
                    onClick = {
                        // An animation takes over, so there is no current still any more.
                        currentStill = null
                        selectedAnim = i
                        vm.playAnim(i)
                    },
                    enabled = canReachPanel,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(name, style = MaterialTheme.typography.labelLarge)
                        Text(blurb, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The picker shows only while Eyes is the last animation chosen here.
        if (selectedAnim == ANIM_EYES) {
            Spacer(Modifier.height(4.dp))
            Text("Eye colour", style = MaterialTheme.typography.labelMedium)
            ColourPicker(eyeColour) { argb ->
                eyeColour = argb
                // The eyes take their colour from the panel's `rgb` command.
                vm.send("rgb ${(argb shr 16) and 0xff} ${(argb shr 8) and 0xff} ${argb and 0xff}")
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "An animation runs on the panel, so it keeps going with the app closed. " +
                "A still stays up until you send something else - the panel keeps that too.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(32.dp))
    }
}

// The panel's animations, listed by index; ANIM_EYES is the one that takes a colour.
private const val ANIM_EYES = 5

/**
 * An entry's position is the index passed to vm.playAnim, so reordering the list changes what each
 * button plays, and ANIM_EYES must follow "Eyes" (currently index 5).
 */
private val ANIMATIONS = listOf(
    "Fire" to "flames licking up from the bottom edge",
    "Matrix" to "green rain",
    "Snow" to "drifting flakes",
    "Bounce" to "a ball with a comet tail",
    "Angry" to "a face that loses its temper",
    "Eyes" to "they look around and blink - in the ink colour below",
    "Hazard" to "amber chevrons sweeping outward",
)

/** A card file's thumbnail at the panel's shape; plain black until it has loaded. */
@Composable
internal fun SdThumbnail(name: String, thumbs: Map<String, Bitmap>, description: String? = "thumbnail of $name") {
    // The box is 64 dp wide and its height follows the panel's W:H ratio, clamped to 0.25..4. With
    // W 64 and H 32 the ratio is 2, giving a 64 by 32 dp box.
    Box(
        Modifier.width(64.dp)
            .aspectRatio((Frames.W.toFloat() / Frames.H).coerceIn(0.25f, 4f))
            .clip(RoundedCornerShape(4.dp)).background(Color.Black),
    ) {
        // A missing entry leaves the black box showing; once the view model adds the bitmap to the
        // map, recomposition draws it.
        thumbs[name]?.let {
            // FillBounds stretches the small bitmap to the box, and FilterQuality.None keeps each
            // panel pixel a sharp square instead of blurring it.
            Image(
                bitmap = it.asImageBitmap(), contentDescription = description,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
                filterQuality = FilterQuality.None,
            )
        }
    }
}
