/*
 * Reads each waiting menu photo from disk, sends it to the menu reader and merges the returned
 * dishes and groups into the draft. Photo status goes Reading, then Read, Failed, or back to
 * Waiting when credit runs out. Every state change goes through updateState and is followed by
 * persist.
 */
package com.garnevel.core.litesignup

import com.garnevel.core.designsystem.components.MenuScanPhase
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// Sets the new state and keeps the back stack in line with any step change.
internal inline fun SignUpViewModel.updateState(transform: (SignUpUiState) -> SignUpUiState) {
    val cur = _state.value
    val next = transform(cur)
    // On a step change, history is cut back to before a step being revisited, or else the current
    // step is pushed; history [A, B] moving from C to B gives [A].
    if (!movingBack && cur.step != next.step) {
        val at = history.indexOf(next.step)
        history = if (at >= 0) history.take(at) else history + cur.step
    }
    _state.value = next
}

internal suspend fun SignUpViewModel.readMenuPhotos(waiting: List<MenuPhoto>, lastError: Ref.ObjectRef<Throwable?>, token: String) {
    waiting.forEachIndexed { index, photo ->
        setMenuPhoto(photo.key) { it.copy(status = ReadStatus.Reading) }
        val bytes = readFile(photo.path)
        updateState { cur ->
            val ph = cur.scanPhase
            // photoIndex is 1-based, so index 0 of 3 photos shows 1 of 3; a missing file keeps the
            // previous preview bytes.
            if (ph is MenuScanPhase.Scanning) cur.copy(scanPhase = ph.copy(photoBytes = bytes ?: ph.photoBytes, photoIndex = index + 1, photoTotal = waiting.size, foundCount = cur.scannedDishes)) else cur
        }
        persist()
        if (bytes == null) {
            setMenuPhoto(photo.key) { it.copy(status = ReadStatus.Failed) }
            lastError.element = SignUpViewModel.PhotoGoneException()
            // Skips only this photo; the loop goes on and the caller reads lastError.
            return@forEachIndexed
        }
        val read = try {
            api.readMenu(token, bytes, "image/jpeg")
        } catch (e: NoCreditException) {
            setMenuPhoto(photo.key) { it.copy(status = ReadStatus.Waiting) }
            // With no credit left, the photo goes back to Waiting and the rest of the loop is
            // abandoned.
            throw e
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancellation is not recorded as a photo
            // failure.
            throw e
        } catch (e: Exception) {
            setMenuPhoto(photo.key) { it.copy(status = ReadStatus.Failed) }
            lastError.element = e
            return@forEachIndexed
        }
        updateState { it.copy(credit = read.credit ?: it.credit) }
        persist()
        val fresh = newDraftLines(read.items, DraftSource.Photo)
        updateState {
            val total = it.scannedDishes + fresh.size
            val sp = it.scanPhase
            it.copy(
                draft = it.draft + fresh,
                draftAdded = fresh.size,
                scansDone = it.scansDone + 1,
                scannedDishes = total,
                scanPhase = if (sp is MenuScanPhase.Scanning) sp.copy(foundCount = total) else sp,
                sharedGroups = mergeReadGroups(it.sharedGroups, read.groups, it.draft + fresh, fresh, read.items),
            )
        }
        persist()
        // An empty reply is marked Failed even though its credit was already applied.
        if (read.items.isEmpty() && read.groups.isEmpty()) {
            setMenuPhoto(photo.key) { it.copy(status = ReadStatus.Failed) }
            lastError.element = SignUpViewModel.ReaderEmptyException()
        } else {
            setMenuPhoto(photo.key) { it.copy(status = ReadStatus.Read, found = fresh.size, parts = read.parts) }
        }
    }
}
