/*
 * Drives MainActivity under Robolectric on the paused main looper. Each test builds the activity,
 * moves the clock with idleFor and taps the first grid cell. InterstitialAd.load answers one
 * second after the call and fails offline, so the seconds passed to tap decide whether an ad is
 * ready. Assertions read shown dialogs, toasts, started intents and the repository's current list.
 * The reset before each test gives every test a fresh Application.
 */
package org.readium.r2.testapp

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.testapp.reader.ReaderActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookshelfTest {

    /**
     * In paused looper mode, idleFor moves the virtual clock forward and runs the tasks that fall
     * due, such as the delayed ad-load answer.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * first() returns at once because books() starts from the StateFlow's current value.
     */
    private val books get() = runBlocking {
        (RuntimeEnvironment.getApplication() as Application).bookRepository.books().first()
    }

    private lateinit var shelf: MainActivity
    private val grid get() = shelf.findViewById<RecyclerView>(R.id.bookshelf_book_list)!!

    /** Lifecycle 2.4 keeps its first factory, with the first test's Application: each test starts afresh. */
    @Before
    fun forgetTheLastApplication() {
        // The field is static, so set takes null as its receiver; clearing it makes the next
        // ViewModelProvider build a new factory.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    private fun start() {
        shelf = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Collects texts depth-first; buttons are TextViews, so dialog button labels are included,
     * which the delete test relies on.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The stand-in's ads shown so far (the fragment's own dialogs are AppCompat ones). */
    private fun ads() = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()

    /**
     * Time passes before the click, so the ad load started at launch can finish and time-based
     * rules see the gap; the idle afterwards runs work the click posted.
     */
    private fun tap(seconds: Long) {
        looper.idleFor(Duration.ofSeconds(seconds))
        grid.getChildAt(0).performClick()
        looper.idle()
    }

    /**
     * Dismissing fires the ad dialog's dismiss listener, and through it
     * onAdDismissedFullScreenContent.
     */
    private fun closeAd() {
        ads().last().dismiss()
        looper.idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each start is seen once and a second
     * call gives null.
     */
    private fun startedActivity() = shadowOf(shelf).nextStartedActivity

    @Test
    fun showsTheSampleBooksInAGrid() {
        start()
        assertEquals(listOf("A Garden in Winter", "The Lighthouse Keeper"), grid.texts())
        // Robolectric's default screen is 320 dp wide at density 1; with 120 dp columns, 320 / 120
        // = 2.67 truncates to 2.
        assertEquals(320 / 120, (grid.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun importsTheSamplesOnce() {
        start()
        // A second activity in the same Application runs the import again; the stored flag keeps
        // the count at the two samples.
        Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        looper.idle()
        assertEquals(2, books.size)
    }

    @Test
    fun firstTapShowsAnAdThenOpensTheBookInTheReader() {
        start()
        // 100 seconds is well past the one-second load, so the ad is ready and shows; the reader
        // waits until the ad closes.
        tap(100)
        assertEquals(1, ads().size)
        assertNull(startedActivity())
        closeAd()
        val loading = ShadowDialog.getShownDialogs().last()
        assertTrue("Opening your book..." in loading.window!!.decorView.texts())
        assertFalse(loading.isShowing)
        // Builds the reader from the intent the shelf started, to check that it opens the first
        // book.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, startedActivity()).setup().get()
        assertEquals("A Garden in Winter", reader.title)
        assertTrue(reader.window.decorView.texts().any { "Old Tomas" in it })
    }

    @Test
    fun tapBeforeTheAdHasLoadedOpensNothing() {
        start()
        // With no time passed the ad is still loading, so the tap only shows a toast.
        tap(0)
        assertEquals("Preparing your books, please wait...", ShadowToast.getTextOfLatestToast())
        // The load completes here, yet no ad appears and no reader starts: the early tap is not
        // remembered.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(0, ads().size)
        assertNull(startedActivity())
    }

    @Test
    fun tapAfterAFailedAdLoadLoadsItAgain() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val online = manager.activeNetworkInfo
        val network = shadowOf(manager)
        // The launch load fails while offline; the assertion needs the later taps, made after the
        // network returns, to start a fresh load that ends in exactly one ad.
        network.setActiveNetworkInfo(null)
        start()
        tap(2)
        network.setActiveNetworkInfo(online)
        tap(2)
        tap(2)
        assertEquals(1, ads().size)
    }

    @Test
    fun bookWhoseFileIsGoneShowsAnErrorAndNoReader() {
        start()
        // The rows stay but the files go, so openPublication's canRead check fails and sends the
        // error event once the ad closes.
        books.forEach { File(it.href).delete() }
        tap(100)
        closeAd()
        assertEquals("This book can't be opened: its file is missing.", ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(startedActivity())
    }

    @Test
    fun deleteAsksFirstThenRemovesTheBookForGood() {
        start()
        val book = books[0]
        grid.getChildAt(0).performLongClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            listOf("Delete this book?", "The book will be removed from your bookshelf and from this device.", "Cancel", "Delete"),
            dialog.window!!.decorView.texts().filter { it.isNotEmpty() }
        )
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        looper.idle()
        assertEquals(2, books.size)
        grid.getChildAt(0).performLongClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The grid's list diff runs on a background thread.
        repeat(100) { if (grid.childCount == 2) Thread.sleep(10).also { looper.idle() } }
        assertEquals(listOf("The Lighthouse Keeper"), grid.texts())
        assertFalse(File(book.href).exists())
        // A new activity reads the database again, which shows the row was deleted and not just
        // hidden.
        start()
        assertEquals(listOf("The Lighthouse Keeper"), grid.texts())
    }

    @Test
    fun laterTapsShowAnAdOnlyWhenTheClickRulesHold() {
        start()
        tap(100)
        closeAd()
        // Drains the first reader start so the next assertions see only new ones.
        startedActivity()
        // Ten seconds after the first ad closes, a tap opens the reader with no ad; sixty seconds
        // later a tap shows a second ad and starts nothing.
        tap(10)
        assertEquals(1, ads().size)
        assertEquals(ReaderActivity::class.java.name, startedActivity().component!!.className)
        tap(60)
        assertEquals(2, ads().size)
        assertNull(startedActivity())
    }

    @Test
    fun comingBackAfterTenMinutesOfReadingShowsAnAd() {
        // Keeps the controller so the test can pause and resume the shelf, as when returning from
        // the reader.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shelf = controller.get()
        tap(100)
        closeAd()
        // After 9 minutes the resume shows no ad; the tap then shows a second ad, and a resume 10
        // minutes after closing it adds the third.
        looper.idleFor(Duration.ofMinutes(9))
        controller.pause().resume()
        assertEquals(1, ads().size)
        tap(1)
        closeAd()
        looper.idleFor(Duration.ofMinutes(10))
        controller.pause().resume()
        assertEquals(3, ads().size)
    }
}
