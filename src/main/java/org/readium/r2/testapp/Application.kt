/*
 * Creates the BookRepository lazily, on first access, so the database helper exists only once a
 * screen asks for it.
 */
package org.readium.r2.testapp

import org.readium.r2.testapp.data.BookRepository

/**
 * The app. It holds the single book store, so that the bookshelf and the reader
 * read the same books.
 */
class Application : android.app.Application() {

    val bookRepository by lazy { BookRepository(this) }
}
