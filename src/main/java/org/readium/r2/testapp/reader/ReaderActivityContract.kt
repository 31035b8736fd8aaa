package org.readium.r2.testapp.reader

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** Opens [ReaderActivity] on a book of the bookshelf. */
class ReaderActivityContract : ActivityResultContract<ReaderActivityContract.Arguments, Unit>() {

    class Arguments(val bookId: Long)

    override fun createIntent(context: Context, input: Arguments): Intent =
        Intent(context, ReaderActivity::class.java).putExtra("bookId", input.bookId)

    override fun parseResult(resultCode: Int, intent: Intent?) {}
}
