package org.readium.r2.testapp.data.model

/** A book of the bookshelf: [id] is null until it is stored, [href] is the path of its file. */
data class Book(
    val id: Long? = null,
    val title: String,
    val href: String
)
