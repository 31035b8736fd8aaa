/*
 * Launches the bookshelf by adding BookshelfFragment to the window's content view.
 */
package org.readium.r2.testapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.readium.r2.testapp.bookshelf.BookshelfFragment

/** The launcher: puts the bookshelf on screen. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second bookshelf.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, BookshelfFragment())
                .commit()
        }
    }
}
