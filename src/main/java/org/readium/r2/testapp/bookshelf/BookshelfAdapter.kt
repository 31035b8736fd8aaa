/*
 * Binds each Book to a centred TextView built in code, with no layout file, and forwards taps and
 * long presses to the two callbacks the owner supplies. New lists go through ListAdapter's diff,
 * where BookDiff decides which rows are moved, rebound or left alone.
 */
package org.readium.r2.testapp.bookshelf

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import org.readium.r2.testapp.data.model.Book

/** The books of the grid, each shown by its title. */
class BookshelfAdapter(
    private val onBookClick: (Book) -> Unit,
    private val onLongClick: (Book) -> Unit
) : ListAdapter<Book, BookshelfAdapter.ViewHolder>(BookDiff) {

    class ViewHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(TextView(parent.context).apply {
            gravity = Gravity.CENTER
            setPadding(20, 60, 20, 60)
        })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val book = getItem(position)
        holder.titleView.text = book.title
        holder.titleView.setOnClickListener { onBookClick(book) }
        // Returning true marks the long press as handled, so no ordinary click follows it.
        holder.titleView.setOnLongClickListener {
            onLongClick(book)
            true
        }
    }

    private object BookDiff : DiffUtil.ItemCallback<Book>() {
        /**
         * Rows match by database id, and contents compare by data-class equality, so a changed
         * title or href rebinds the row.
         */
        override fun areItemsTheSame(oldItem: Book, newItem: Book) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Book, newItem: Book) = oldItem == newItem
    }
}
