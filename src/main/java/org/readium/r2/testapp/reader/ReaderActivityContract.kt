/*
 * Turns Arguments into an explicit intent for ReaderActivity, with the book id under
 * EXTRA_BOOK_ID, which ReaderActivity reads back.
 */
package org.readium.r2.testapp.reader

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** Opens [ReaderActivity] on a book of the bookshelf. */
class ReaderActivityContract : ActivityResultContract<ReaderActivityContract.Arguments, Unit>() {

    class Arguments(val bookId: Long)

    override fun createIntent(context: Context, input: Arguments): Intent =
        Intent(context, ReaderActivity::class.java).putExtra(EXTRA_BOOK_ID, input.bookId)

    /**
     * The reader returns no result, so the result code and intent are ignored.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) {}

    companion object {
        const val EXTRA_BOOK_ID = "bookId"
    }
}
