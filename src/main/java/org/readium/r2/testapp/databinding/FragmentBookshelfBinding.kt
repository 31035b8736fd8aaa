/*
 * Inflates fragment_bookshelf and returns its root together with the RecyclerView found inside it.
 */
package org.readium.r2.testapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.readium.r2.testapp.R

/** The view binding of fragment_bookshelf.xml, written by hand: no view-binding generator runs here. */
class FragmentBookshelfBinding(val root: View, val bookshelfBookList: RecyclerView) {

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBookshelfBinding {
            val root = inflater.inflate(R.layout.fragment_bookshelf, parent, attachToParent)
            // When attachToParent is true, inflate returns the parent, so the search covers the
            // parent; the !! throws if no view has that id.
            return FragmentBookshelfBinding(root, root.findViewById<RecyclerView>(R.id.bookshelf_book_list)!!)
        }
    }
}
