/*
 * Handles the files one at a time, moving each from Reading to Read or Failed, or back to Waiting.
 * A file's credit and its drafts are written to state in two separate steps, and persist follows
 * each step.
 */
package com.garnevel.core.litesignup

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/** Reads each waiting list file and appends its items to the review list; a missing or
 *  unreadable file is marked failed and remembered in [lastError], a credit shortage stops the run. */
internal suspend fun readListFiles(
    viewModel: SignUpViewModel,
    waiting: List<ListFile>,
    lastError: Ref.ObjectRef<Throwable?>,
    accessToken: String,
) {
    for (file in waiting) {
        viewModel.setListFile(file.key) { it.copy(status = ReadStatus.Reading) }
        val bytes = viewModel.readFile(file.path)
        if (bytes == null) {
            viewModel.setListFile(file.key) { it.copy(status = ReadStatus.Failed) }
            // Only the last failure is kept, because each later failure overwrites lastError.
            lastError.element = SignUpViewModel.PhotoGoneException()
            continue
        }
        val result = try {
            viewModel.api.readItems(accessToken, bytes, file.name, file.contentType)
        } catch (error: NoCreditException) {
            // A credit shortage resets this file to Waiting rather than Failed and rethrows, so
            // later files are left untouched.
            viewModel.setListFile(file.key) { it.copy(status = ReadStatus.Waiting) }
            throw error
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic Exception catch, so it is never recorded
            // as a file failure.
            throw error
        } catch (error: Exception) {
            viewModel.setListFile(file.key) { it.copy(status = ReadStatus.Failed) }
            lastError.element = error
            continue
        }
        val current = viewModel._state.value
        // A null credit in the result keeps the previous credit.
        val updated = current.copy(credit = result.credit ?: current.credit)
        if (!viewModel.movingBack && current.step != updated.step) {
            val at = viewModel.history.indexOf(updated.step)
            viewModel.history = if (at >= 0) viewModel.history.take(at) else viewModel.history + current.step
        }
        viewModel._state.value = updated
        viewModel.persist()
        val drafts = viewModel.newDraftLines(result.items, DraftSource.Photo)
        // Drafts are appended to the state read after the first persist, and scansDone grows by
        // one for each successful file.
        val latest = viewModel._state.value
        val merged = latest.copy(
            scansDone = latest.scansDone + 1,
            review = latest.review + drafts,
        )
        if (!viewModel.movingBack && latest.step != merged.step) {
            val at = viewModel.history.indexOf(merged.step)
            viewModel.history = if (at >= 0) viewModel.history.take(at) else viewModel.history + latest.step
        }
        viewModel._state.value = merged
        viewModel.persist()
        // found is the number of draft lines produced from this file.
        viewModel.setListFile(file.key) { it.copy(status = ReadStatus.Read, found = drafts.size) }
    }
}
