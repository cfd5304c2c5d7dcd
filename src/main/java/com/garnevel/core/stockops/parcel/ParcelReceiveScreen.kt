/*
 * Lets the user receive an inbound parcel, either by picking one from a list of parcels on the way
 * or by keying in carrier, tracking number and sender by hand. All form state is held in
 * rememberSaveable: the mode flag, the selected id, condition, text fields and a list of photo
 * file paths. The form appears only in manual mode or once a listed parcel is selected, and its
 * Receive button needs at least one photo plus the fields for that mode. Receiving calls onReceive
 * or onCreateAndReceive, then reset clears every field and returns to the list. Photos come from
 * the camera, through pendingFile, or from the gallery, capped at MAX_PHOTOS.
 */
package com.garnevel.core.stockops.parcel

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.automationId
import com.garnevel.core.stockops.InboundShipmentDto
import com.garnevel.core.stockops.ParcelConditionDto
import com.garnevel.core.stockops.R
import java.io.File
import java.util.UUID

/**
 * Cap on photos per parcel: both photo buttons are disabled at 6, and a gallery pick takes only
 * the free slots, so with 4 held it keeps just 2 of the chosen images.
 */
private const val MAX_PHOTOS = 6

/** Receive a parcel. */
@Composable
fun ParcelReceiveScreen(
    state: ParcelReceiveState,
    onRefresh: () -> Unit,
    onReceive: (UUID, ParcelConditionDto, String?, List<String>) -> Unit,
    onCreateAndReceive: (String, String, String, ParcelConditionDto, String?, List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // False shows the parcel list or the selected parcel, true shows the manual entry form.
    var isManual by rememberSaveable { mutableStateOf(false) }
    // Kept as a State object as well as a delegate because the holder itself is passed to
    // ParcelRowItemContent. The id is stored as a String and matched against
    // inboundShipmentId.toString() below.
    val selectedIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedId by selectedIdState
    // Defaults to Good, and every reset puts it back to Good.
    val conditionState = rememberSaveable { mutableStateOf(ParcelConditionDto.Good) }
    var condition by conditionState
    var carrierCode by rememberSaveable { mutableStateOf("") }
    val noteState = rememberSaveable { mutableStateOf("") }
    var note by noteState
    var trackingNumber by rememberSaveable { mutableStateOf("") }
    var senderName by rememberSaveable { mutableStateOf("") }
    // A snapshot state list of absolute file paths; listSaver saves it as a plain list and
    // restores it into a new state list, so photos survive recreation.
    val photopaths = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateList() })) {
        mutableStateListOf<String>()
    }
    val context = LocalContext.current
    // Held with rememberSaveable so it survives recreation while the camera is open.
    var pendingFile by rememberSaveable { mutableStateOf<File?>(null) }
    // pendingFile is read and cleared first, so a cancelled capture leaves no stale file for the
    // next launch.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingFile; pendingFile = null
        // Only when the camera reports a saved image and isUsable accepts the file is it
        // downscaled and its path appended.
        if (saved && ParcelPhotoCapture.isUsable(file)) {
            ParcelPhotoCapture.downscale(file!!); photopaths.add(file.absolutePath)
        }
    }
    // Copies at most the free slots, in pick order; a uri for which copyFromGallery returns null
    // is skipped, so fewer photos may be added than were picked.
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take(MAX_PHOTOS - photopaths.size).forEach { uri ->
            ParcelPhotoCapture.copyFromGallery(context, uri)?.let { photopaths.add(it.absolutePath) }
        }
    }

    // Parcels whose ids are in pendingIds are hidden, so a parcel being received drops out of the
    // list and the header count.
    val parcels = state.parcels.filter { it.inboundShipmentId !in state.pendingIds }
    // Null when nothing is selected or the selected parcel has been filtered out; in that case the
    // form closes and the list shows again.
    val dto = parcels.firstOrNull { it.inboundShipmentId.toString() == selectedId }
    // Example: in manual mode with a carrier and tracking number but a blank sender, this is false
    // even with photos. In list mode it needs a photo and a selected parcel that is still visible.
    val canReceive = photopaths.isNotEmpty() && if (isManual) {
        carrierCode.isNotBlank() && trackingNumber.isNotBlank() && senderName.isNotBlank()
    } else {
        dto != null
    }

    // The form scrolls (its Receive button is last); the parcel list is a LazyColumn that scrolls itself.
    val formScroll = rememberScrollState()
    // verticalScroll is added only while the form is showing, which keeps the LazyColumn out of a
    // vertically scrolling parent; Compose rejects that nesting because the list would get
    // unbounded height.
    Column(modifier.fillMaxWidth().then(if (isManual || dto != null) Modifier.verticalScroll(formScroll) else Modifier).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            if (isManual) {
                Text(stringResource(R.string.parcel_key_in_manually), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface)
            } else {
                // The count is of the filtered list, so it goes down as parcels become pending.
                Text(stringResource(R.string.parcel_on_the_way, parcels.size), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface)
            }
            if (isManual || dto != null) {
                // Leaving the form also runs reset, so going back to the list drops the condition,
                // note and any photos taken.
                TextButton(onClick = {
                    isManual = false; reset(selectedId = { selectedId = null }, condition = { condition = ParcelConditionDto.Good },
                        carrierCode = { carrierCode = "" }, note = { note = "" }, trackingNumber = { trackingNumber = "" },
                        senderName = { senderName = "" }, photopaths)
                }, modifier = Modifier.automationId("parcelListTab"), content = ComposableSingletonsParcelReceiveScreenKt.backToListLabel)
            } else {
                // Manual entry starts from cleared fields and an empty photo list.
                OutlinedButton(onClick = { isManual = true; reset(selectedId = { selectedId = null }, condition = { condition = ParcelConditionDto.Good },
                    carrierCode = { carrierCode = "" }, note = { note = "" }, trackingNumber = { trackingNumber = "" },
                    senderName = { senderName = "" }, photopaths) }, modifier = Modifier.automationId("parcelManualTab"), content = ComposableSingletonsParcelReceiveScreenKt.keyInManuallyContent)
            }
        }

        // The message shows in the error colour when isError is set, otherwise in a muted colour.
        state.message?.let { msg -> Text(msg, color = if (state.isError) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }

        // The branches are checked in order: the manual form, the selected parcel, a spinner only
        // when loading with no rows yet, the empty text, then the list. A refresh that already has
        // rows keeps the list on screen.
        if (isManual) {
            CarrierPicker(carriers = state.carriers, selectedCode = carrierCode, onSelect = { carrierCode = it })
            OutlinedTextField(value = trackingNumber, onValueChange = { trackingNumber = it },
                modifier = Modifier.fillMaxWidth().automationId("parcelTracking"), label = ComposableSingletonsParcelReceiveScreenKt.trackingNumberLabel, singleLine = true)
            OutlinedTextField(value = senderName, onValueChange = { senderName = it },
                modifier = Modifier.fillMaxWidth().automationId("parcelSender"), label = ComposableSingletonsParcelReceiveScreenKt.senderLabel, singleLine = true)
        } else if (dto != null) {
            SelectedParcel(dto)
        } else if (state.loading && parcels.isEmpty()) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else if (parcels.isEmpty()) {
            Text(stringResource(R.string.parcel_nothing_on_the_way), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(R.string.parcel_nothing_on_the_way_hint), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Built from the filtered list and the three State holders, not their values. Row
                // keys are the inboundShipmentId strings, the same form that selectedId stores.
                val rowContent = ParcelRowItemContent(parcels, selectedIdState, conditionState, noteState)
                items(
                    parcels.size,
                    key = ParcelRowsKeyMapper({ (it as InboundShipmentDto).inboundShipmentId.toString() }, parcels),
                    contentType = ParcelRowsContentTypeMapper(ParcelRowsNullKey, parcels),
                ) { index -> rowContent(this, index) }
            }
        }

        // Same condition as the scroll modifier above, so the condition, photos, note and Receive
        // controls appear only together with the form.
        if (isManual || dto != null) {
            Text(stringResource(R.string.parcel_how_did_it_arrive), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each chip sets condition to one fixed value, so exactly one of the two shows as
                // selected.
                ConditionChip(stringResource(R.string.parcel_condition_good), condition == ParcelConditionDto.Good,
                    Modifier.weight(1f).automationId("parcelConditionGood")) { condition = ParcelConditionDto.Good }
                ConditionChip(stringResource(R.string.parcel_condition_damaged), condition == ParcelConditionDto.Damaged,
                    Modifier.weight(1f).automationId("parcelConditionDamaged")) { condition = ParcelConditionDto.Damaged }
            }
            Text(stringResource(R.string.parcel_photos_required), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The new file is stored in pendingFile before launch, so the result callback can
                // find it even if the activity is recreated while the camera is open.
                OutlinedButton(modifier = Modifier.weight(1f).automationId("parcelTakePhoto"),
                    enabled = photopaths.size < MAX_PHOTOS, onClick = {
                        val f = ParcelPhotoCapture.newPhotoFile(context); pendingFile = f
                        takePicture.launch(ParcelPhotoCapture.uriFor(context, f))
                    }, content = ComposableSingletonsParcelReceiveScreenKt.takePhotoLabel)
                // Opens the system content picker, filtered to images, for several files at once.
                OutlinedButton(modifier = Modifier.weight(1f).automationId("parcelChoosePhoto"),
                    enabled = photopaths.size < MAX_PHOTOS, onClick = { pickPhotos.launch("image/*") }, content = ComposableSingletonsParcelReceiveScreenKt.choosePhotoLabel)
            }
            // The thumbnail row appears only once at least one photo is held.
            if (photopaths.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Paths are used as item keys, so the list must not hold the same path twice.
                    // The close button on a thumbnail removes that photo.
                    val paths = photopaths.toList()
                    // Items index into the snapshot paths, and the live photopaths list is passed
                    // alongside it.
                    val photoContent = ParcelPhotoItemContent(paths, photopaths)
                    items(
                        paths.size,
                        key = ParcelPhotosKeyMapper({ it as Any }, paths),
                        contentType = ParcelPhotosContentTypeMapper(ParcelPhotosNullKey, paths),
                    ) { index -> photoContent(this, index) }
                }
            }
            // A blank note is sent as null when the parcel is received.
            OutlinedTextField(value = note, onValueChange = { note = it }, modifier = Modifier.fillMaxWidth().automationId("parcelNote"),
                label = ComposableSingletonsParcelReceiveScreenKt.noteLabel, singleLine = true)
            // Enabled only while canReceive holds. After the callback runs, reset clears all
            // fields and isManual turns false, returning to the list.
            Button(modifier = Modifier.fillMaxWidth().automationId("parcelReceiveConfirm"), enabled = canReceive, onClick = {
                if (isManual) {
                    // toList copies the paths before reset clears photopaths; passing the live
                    // list would hand the callback an empty list.
                    onCreateAndReceive(carrierCode, trackingNumber, senderName, condition, note.ifBlank { null }, photopaths.toList())
                } else {
                    // The non-null assertion holds because in list mode the button is enabled only
                    // when dto is not null.
                    onReceive(dto!!.inboundShipmentId, condition, note.ifBlank { null }, photopaths.toList())
                }
                reset(selectedId = { selectedId = null }, condition = { condition = ParcelConditionDto.Good },
                    carrierCode = { carrierCode = "" }, note = { note = "" }, trackingNumber = { trackingNumber = "" },
                    senderName = { senderName = "" }, photopaths); isManual = false
            }, content = ComposableSingletonsParcelReceiveScreenKt.receiveActionLabel)
        }
    }
}

/**
 * Each field is passed as a setter lambda because the fields are delegated locals of the caller;
 * the setters run in order, then the photo list is cleared. isManual is left for the caller to
 * set.
 */
private fun reset(
    selectedId: () -> Unit, condition: () -> Unit, carrierCode: () -> Unit, note: () -> Unit,
    trackingNumber: () -> Unit, senderName: () -> Unit, photos: MutableList<String>,
) { selectedId(); condition(); carrierCode(); note(); trackingNumber(); senderName(); photos.clear() }

@Composable
private fun ConditionChip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Selected chips use secondaryContainer as background; the label is bold, 16 sp.
    FilterChip(selected = selected, onClick = onClick, modifier = modifier,
        label = { Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer))
}

/** Carrier is a dropdown of [CarrierOption]; the short code is stored. */
@Composable
private fun CarrierPicker(carriers: List<CarrierOption>, selectedCode: String, onSelect: (String) -> Unit) {
    // open drives the dropdown; clicking the card opens it, and dismissing or choosing a carrier
    // closes it.
    var open by remember { mutableStateOf(false) }
    // Card width in dp, measured after layout, so the menu matches the card; it is 0.dp until the
    // first layout pass.
    var width by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // Null when selectedCode is empty or names no carrier in the list; the card then shows the
    // choose prompt in a muted colour and a blank logo slot.
    val current = carriers.firstOrNull { it.code == selectedCode }
    Text(stringResource(R.string.parcel_carrier), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Box(Modifier.fillMaxWidth()) {
        OutlinedCard(onClick = { open = true }, shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().onGloballyPositioned { width = with(density) { it.size.width.toDp() } }
                .automationId("parcelCarrierPicker")) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CarrierFace(current?.code)
                Text(current?.name ?: stringResource(R.string.parcel_carrier_choose), modifier = Modifier.weight(1f),
                    fontSize = 16.sp, color = if (current == null) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.onSurface)
                Icon(if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.width(width)) {
            // Each item shows the carrier's name and logo; a tap hands its code to onSelect and
            // closes the menu.
            carriers.forEach { opt ->
                DropdownMenuItem(text = { Text(opt.name, fontSize = 16.sp) }, onClick = { onSelect(opt.code); open = false },
                    modifier = Modifier.automationId("parcelCarrier_" + opt.code), leadingIcon = { CarrierFace(opt.code) })
            }
        }
    }
}

/** Selected parcel: carrier logo, name, tracking number and supplier on a coloured background. */
@Composable
private fun SelectedParcel(dto: InboundShipmentDto) {
    // Rounded, tinted summary of the chosen parcel, placed above the condition and photo controls.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        CarrierFace(dto.carrier)
        Column(Modifier.weight(1f)) {
            // When the display name for the carrier is blank, the parcel's no is shown in its
            // place.
            val name = Carriers.displayName(dto.carrier)
            Text(name.ifBlank { dto.no }, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
            // Null tracking and blank supplier are dropped before joining; with no tracking and
            // supplier "Acme" only "Acme" shows, and with neither the line is empty.
            Text(listOfNotNull(dto.trackingNumber, dto.supplierName.takeIf { it.isNotBlank() }).joinToString("  -  "),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

@Composable
private fun CarrierFace(code: String?) {
    // Shows the logo when CarrierLogos.of returns a resource; otherwise an empty 36 dp box keeps
    // names lined up with rows that have a logo.
    val res = CarrierLogos.of(code)
    if (res != null) {
        Image(painterResource(res), null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)))
    } else {
        Box(Modifier.size(36.dp))
    }
}

/**
 * The whole card and its button both call onClick, so either one selects the parcel. A selected
 * row uses secondaryContainer as background.
 */
@Composable
internal fun ParcelRow(dto: InboundShipmentDto, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Automation ids on the card and button are built from dto.no.
    Card(onClick = onClick, shape = shape, modifier = Modifier.fillMaxWidth().automationId("parcelRow_" + dto.no),
        colors = CardDefaults.cardColors(containerColor = if (selected) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                val name = Carriers.displayName(dto.carrier)
                Text(name.ifBlank { dto.no }, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
                // Falls back to the parcel's no when there is no tracking number, shown in a
                // monospace font.
                Text(dto.trackingNumber ?: dto.no, fontSize = 13.sp, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(dto.supplierName, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Button(modifier = Modifier.automationId("parcelReceive_" + dto.no), onClick = onClick, content = ComposableSingletonsParcelReceiveScreenKt.itIsHereLabel)
        }
    }
}
