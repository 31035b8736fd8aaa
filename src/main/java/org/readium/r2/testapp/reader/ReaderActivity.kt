/*
 * Looks up the book by the id in its launch intent and shows the whole file as text inside a
 * scroll view.
 */
package org.readium.r2.testapp.reader

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.readium.r2.testapp.Application

/** Shows a book of the bookshelf: its title in the action bar, its text below. */
class ReaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives -1, which matches no row because AUTOINCREMENT ids are positive,
        // so the !! throws.
        val book = (application as Application).bookRepository.get(intent.getLongExtra(ReaderActivityContract.EXTRA_BOOK_ID, -1))!!
        title = book.title
        val textView = TextView(this).apply {
            // Reads the whole file into memory on the main thread, decoded as UTF-8.
            text = File(book.href).readText()
            setPadding(40, 40, 40, 40)
        }
        setContentView(ScrollView(this).apply { addView(textView) })
    }
}
