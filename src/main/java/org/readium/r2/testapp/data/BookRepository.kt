/*
 * Stores books in one SQLite table and publishes them as a flow. Every write bumps the changes
 * counter, and books() runs a full query again for each counter value its collector sees. Reads
 * and writes run on the caller's thread.
 */
package org.readium.r2.testapp.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.readium.r2.testapp.data.model.Book

/** The books of the bookshelf, in an SQLite table. */
class BookRepository(context: Context) : SQLiteOpenHelper(context, "books.db", null, 1) {

    // Bumped on each change, so that books() gives the list again.
    private val changes = MutableStateFlow(0)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, href TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * StateFlow gives a new collector its current value at once, so the first list arrives
     * immediately; quick successive writes may be conflated into a single query.
     */
    fun books(): Flow<List<Book>> = changes.map { query(null) }

    fun get(id: Long): Book? = query(id).firstOrNull()

    fun add(book: Book) {
        val values = ContentValues().apply {
            put("title", book.title)
            put("href", book.href)
        }
        writableDatabase.insert("books", null, values)
        changes.value++
    }

    fun remove(id: Long) {
        writableDatabase.delete("books", "id = ?", arrayOf(id.toString()))
        changes.value++
    }

    /**
     * A null id selects every row; both cases sort by id, ascending.
     */
    private fun query(id: Long?): List<Book> =
        readableDatabase.query(
            "books", arrayOf("id", "title", "href"),
            id?.let { "id = ?" }, id?.let { arrayOf(it.toString()) },
            null, null, "id"
        ).use { cursor ->
            List(cursor.count) {
                // List calls this block once per row, in order, so each call advances the cursor
                // before reading columns 0 to 2.
                cursor.moveToNext()
                Book(cursor.getLong(0), cursor.getString(1), cursor.getString(2))
            }
        }
}
