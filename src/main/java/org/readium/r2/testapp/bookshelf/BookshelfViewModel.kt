/*
 * Links the bookshelf screen to BookRepository. It exposes the stored books as a flow and imports
 * the bundled samples once. An open request becomes a one-shot event on channel: the reader's
 * arguments or an error. Deletion removes both the row and the file.
 */
package org.readium.r2.testapp.bookshelf

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import java.io.File
import org.readium.r2.testapp.Application
import org.readium.r2.testapp.data.model.Book
import org.readium.r2.testapp.reader.ReaderActivityContract
import org.readium.r2.testapp.utils.EventChannel

class BookshelfViewModel(application: android.app.Application) : AndroidViewModel(application) {

    private val app = application as Application
    private val repository = app.bookRepository

    val channel = EventChannel<Event>()

    val books = repository.books()

    /** Copies the books of the assets' samples folder to storage and the bookshelf, on the first start only. */
    suspend fun importFromAssetFolder() {
        val preferences = app.getSharedPreferences("bookshelf", Context.MODE_PRIVATE)
        // The flag is kept in shared preferences, so it survives restarts; it is written only
        // after the loop ends, so an exception midway leaves it unset and the next call imports
        // again.
        if (preferences.getBoolean("samples_imported", false)) return
        // AssetManager.list may return null, which is read here as no samples.
        for (name in app.assets.list("samples").orEmpty()) {
            val file = File(app.filesDir, name)
            app.assets.open("samples/$name").use { input -> file.outputStream().use { input.copyTo(it) } }
            // The title is the file's first line; an empty file makes first() throw
            // NoSuchElementException.
            repository.add(Book(title = file.useLines { it.first() }, href = file.path))
        }
        preferences.edit().putBoolean("samples_imported", true).apply()
    }

    fun openPublication(id: Long) {
        val book = repository.get(id)
        channel.send(
            if (book != null && File(book.href).canRead()) {
                Event.LaunchReader(ReaderActivityContract.Arguments(id))
            } else {
                Event.OpenPublicationError(OpenError("This book can't be opened: its file is missing."))
            }
        )
    }

    /** Removes the book from the bookshelf and its file from storage. */
    fun deletePublication(book: Book) {
        // A book with a null id returns here before anything is removed, so its file is kept as
        // well.
        repository.remove(book.id ?: return)
        File(book.href).delete()
    }

    sealed class Event {
        class OpenPublicationError(val error: OpenError) : Event()
        class LaunchReader(val arguments: ReaderActivityContract.Arguments) : Event()
    }

    /** Why a book could not be opened. */
    class OpenError(val message: String) {
        fun toUserError() = UserError(message)
    }

    /** An error put before the user. */
    class UserError(val message: String) {
        fun show(activity: Activity) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
