/*
 * Shows the library as a grid, opens books through the shared view model and puts an interstitial
 * ad in front of book opening and returning from the reader, based on timers and counters. After
 * the view is created, ads are initialized and one ad is preloaded. A book click stores its open
 * request in pendingBookshelfAction and calls tryShowClickAd. That either shows the ad, whose
 * dismiss or fail callback runs openBookAfterAd, or opens the book at once. openBookAfterAd shows
 * a loading dialog that handleEvent hides when the view model reports a launch or an error, and it
 * marks the reader as opened so onResume can try a back ad. All timestamps use
 * SystemClock.elapsedRealtime.
 */
package org.readium.r2.testapp.bookshelf

import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.readium.r2.testapp.Application
import org.readium.r2.testapp.R
import org.readium.r2.testapp.data.model.Book
import org.readium.r2.testapp.databinding.FragmentBookshelfBinding
import org.readium.r2.testapp.opds.GridAutoFitLayoutManager
import org.readium.r2.testapp.reader.ReaderActivityContract
import org.readium.r2.testapp.utils.viewLifecycle

/**
 * Bookshelf screen that shows a grid of books and manages
 * AdMob interstitial ads.
 */
class BookshelfFragment : Fragment() {

    // ----- State -----
    private val bookshelfViewModel: BookshelfViewModel by activityViewModels()

    private var binding: FragmentBookshelfBinding by viewLifecycle()
    private lateinit var bookshelfAdapter: BookshelfAdapter

    /**
     * Holds at most one loaded, unshown ad. It is cleared on dismissal, on show failure and on
     * load failure, and preloadInterstitial refuses to load while it is non-null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Becomes true only in onAdLoaded. The click handler refuses to open any book while it is
     * false.
     */
    private var isInterstitialReady = false
    private var isAdShowing = false
    private var isAdLoading = false

    /**
     * The first click ad per fragment instance skips the count and timer checks.
     */
    private var firstClickAdShown = false
    private var lastClickAdTime = 0L
    /**
     * Rises at most once per CLICK_INTERVAL, with lastCountedClickTime marking the last counted
     * click. Two clicks ten seconds apart therefore count as one.
     */
    private var bookClickCount = 0
    private var lastCountedClickTime = 0L

    /**
     * Used both for the back-ad cooldown and for the back-to-click cooldown.
     */
    private var lastBackAdTime = 0L
    /**
     * Set by openBookAfterAd and consumed, then reset, by tryShowBackAd on the next resume.
     */
    private var readerStartTime = 0L
    private var isReaderOpened = false

    /**
     * The open request waiting for an ad to finish. While it is non-null, further book clicks are
     * ignored; openBookAfterAd clears it after running it.
     */
    private var pendingBookshelfAction: (() -> Unit)? = null
    private var loadingDialog: AlertDialog? = null

    // ----- Ad timing rules (in milliseconds) -----
    private val CLICK_INTERVAL = 60_000L           // Min interval between click ads
    /**
     * 600,000 ms is ten minutes. It applies both to reader time and to the gap between back ads.
     */
    private val BACK_INTERVAL = 600_000L           // Min interval between back ads
    private val BACK_TO_CLICK_INTERVAL = 90_000L   // Back → click cooldown
    /**
     * Compared against bookClickCount, so with 2 a click ad needs two counted clicks, which are at
     * least a minute apart.
     */
    private val MIN_CLICK_BEFORE_AD = 2            // Show ad after N book clicks

    /**
     * Shows a centered loading dialog with a spinner and message.
     */
    private fun showLoading(message: String) {
        if (!isAdded) return  // ensure fragment is still attached

        val context = requireContext()

        // Simple layout container
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 40, 60, 40)
            gravity = Gravity.CENTER
        }

        val progressBar = ProgressBar(context)
        container.addView(progressBar)

        val textView = TextView(context).apply {
            text = message
            textSize = 14f
            setPadding(0, 30, 0, 0)
            gravity = Gravity.CENTER
        }
        container.addView(textView)

        loadingDialog?.dismiss()  // dismiss previous dialog
        // Not cancelable, so it goes away only through hideLoading, the next showLoading or
        // onDestroyView.
        loadingDialog = MaterialAlertDialogBuilder(context)
            .setView(container)
            .setCancelable(false)
            .create()
        loadingDialog?.show()
    }

    /**
     * Hides the current loading dialog if shown.
     */
    private fun hideLoading() {
        loadingDialog?.dismiss()
        // Nulled so a later showLoading does not dismiss an already dismissed dialog.
        loadingDialog = null
    }

    // ----- Ads: preload / show / callbacks -----

    private val app get() = requireContext().applicationContext as Application

    /** Preloads an interstitial ad to be shown on demand. */
    private fun preloadInterstitial() {
        // Prevents parallel loads and keeps an unshown ad from being replaced.
        if (isAdLoading || interstitialAd != null) return

        isAdLoading = true
        isInterstitialReady = false
        val adUnit = getString(R.string.banner_ad_unit_id_interstitial)

        InterstitialAd.load(
            requireContext(),
            adUnit,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    isAdLoading = false
                    isInterstitialReady = true

                    // The callback is attached to each loaded ad, so every shown ad reports back
                    // here whether it closes or fails.
                    interstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdShowedFullScreenContent() {
                                // Ad has started displaying
                                isAdShowing = true
                            }

                            override fun onAdDismissedFullScreenContent() {
                                // User closed the ad
                                isAdShowing = false
                                // Cleared before preloadInterstitial, which would otherwise return
                                // early because an ad is still held.
                                interstitialAd = null
                                isInterstitialReady = false
                                // Runs the stored book open now that the ad is out of the way.
                                openBookAfterAd()
                                preloadInterstitial()
                            }

                            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                // Ad failed to show
                                isAdShowing = false
                                interstitialAd = null
                                isInterstitialReady = false
                                // Takes the same path as dismissal, so a failed show still opens
                                // the pending book.
                                openBookAfterAd()
                                preloadInterstitial()
                            }
                        }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // isInterstitialReady stays false, so the next book click calls
                    // preloadInterstitial again instead of opening.
                    isAdLoading = false
                    interstitialAd = null
                    isInterstitialReady = false
                }
            }
        )
    }

    /** Decides whether to show a click ad based on timers and count, or open the book directly. */
    private fun tryShowClickAd() {
        val now = SystemClock.elapsedRealtime()
        // Example: with lastCountedClickTime at T, a click at T+10s does not count and a click at
        // T+60s does.
        if (now - lastCountedClickTime >= CLICK_INTERVAL) {
            bookClickCount++
            lastCountedClickTime = now
        }

        val clickCountEnough = bookClickCount >= MIN_CLICK_BEFORE_AD
        val passedClickInterval = now - lastClickAdTime >= CLICK_INTERVAL
        val notTooCloseToBack = now - lastBackAdTime >= BACK_TO_CLICK_INTERVAL

        // The book is not opened here; it opens from the ad's dismiss or fail callback.
        if (!firstClickAdShown) {
            firstClickAdShown = true
            lastClickAdTime = now
            interstitialAd?.show(requireActivity())
            return
        }

        // Example: count 2, last click ad 65 s ago, last back ad 100 s ago, so all three checks
        // pass and the ad shows with the count reset to 0.
        if (clickCountEnough && passedClickInterval && notTooCloseToBack) {
            lastClickAdTime = now
            bookClickCount = 0
            interstitialAd?.show(requireActivity())
        } else {
            // Any failed check opens the book without an ad.
            openBookAfterAd()
        }
    }

    /** Decides whether to show a back ad based on time since reader opened. */
    private fun tryShowBackAd() {
        // Only the first resume after a book was opened is considered.
        if (!isReaderOpened) return

        val now = SystemClock.elapsedRealtime()
        // Reader time is measured from when openBookAfterAd ran the open request, not from when
        // the reader became visible.
        val passedSinceReader = now - readerStartTime >= BACK_INTERVAL
        val backCooldown = now - lastBackAdTime >= BACK_INTERVAL

        // The ad is skipped if none is loaded, one is already on screen, or either ten-minute
        // window has not passed.
        if (interstitialAd != null && !isAdShowing && passedSinceReader && backCooldown) {
            lastBackAdTime = now
            interstitialAd?.show(requireActivity())
        }

        // Cleared whether or not an ad showed, so later resumes do nothing until another book is
        // opened.
        isReaderOpened = false
    }

    /** Opens the pending book action (clicked book), if any. */
    private fun openBookAfterAd() {
        // Ad callbacks can arrive after the fragment has detached, and showLoading needs a
        // context.
        if (!isAdded) return
        pendingBookshelfAction?.let {
            // The dialog stays up until handleEvent receives LaunchReader or OpenPublicationError.
            showLoading("Opening your book...")
            it.invoke()
            pendingBookshelfAction = null
            // Starts the window that tryShowBackAd checks against BACK_INTERVAL.
            readerStartTime = SystemClock.elapsedRealtime()
            isReaderOpened = true
        }
    }

    /** Called when the fragment returns to the foreground; may show a back ad. */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first start, where isReaderOpened is still false and
        // nothing happens.
        tryShowBackAd()
    }

    // ----- Fragment lifecycle & UI setup -----

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentBookshelfBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialization comes before the first load request below.
        MobileAds.initialize(requireContext())
        preloadInterstitial()

        // Events are delivered against the view lifecycle, so handleEvent runs only while the view
        // exists.
        bookshelfViewModel.channel.receive(viewLifecycleOwner) { handleEvent(it) }

        bookshelfAdapter = BookshelfAdapter(
            // Book click: open the book, possibly after an interstitial ad
            onBookClick = { book ->
                // If ad not ready, block opening book and load the ad again if its last load failed
                if (!isInterstitialReady) {
                    preloadInterstitial()
                    Toast.makeText(
                        requireContext(),
                        "Preparing your books, please wait...",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@BookshelfAdapter
                }
                if (pendingBookshelfAction != null) return@BookshelfAdapter
                val id = book.id ?: return@BookshelfAdapter

                pendingBookshelfAction = { bookshelfViewModel.openPublication(id) }
                tryShowClickAd()
            },
            // Long click to delete
            onLongClick = { book ->
                confirmDeleteBook(book)
            }
        )

        binding.bookshelfBookList.apply {
            setHasFixedSize(true)
            layoutManager = GridAutoFitLayoutManager(requireContext(), 120)
            adapter = bookshelfAdapter
            // Adds 10 px below every grid item.
            addItemDecoration(VerticalSpaceItemDecoration(10))
        }

        lifecycleScope.launch {
            bookshelfViewModel.importFromAssetFolder()
        }

        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. collectLatest drops a list
            // that is still being handled when a newer one arrives.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                bookshelfViewModel.books.collectLatest {
                    bookshelfAdapter.submitList(it)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed here so the non-cancelable dialog does not outlive the view.
        hideLoading()
        super.onDestroyView()
    }

    // ----- ViewModel event handling -----
    private fun handleEvent(event: BookshelfViewModel.Event) {
        when (event) {
            is BookshelfViewModel.Event.OpenPublicationError -> {
                // Closes the dialog opened by openBookAfterAd before showing the error.
                hideLoading()
                event.error
                    .toUserError()
                    .show(requireActivity())
            }

            is BookshelfViewModel.Event.LaunchReader -> {
                // Closes the dialog before the reader starts. Returning from the reader triggers
                // onResume and with it the back-ad check.
                hideLoading()
                val intent = ReaderActivityContract().createIntent(
                    requireContext(),
                    event.arguments
                )
                startActivity(intent)
            }
        }
    }

    // ----- Delete confirmation -----
    private fun confirmDeleteBook(book: Book) {
        MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.confirm_delete_book_title)
            setMessage(R.string.confirm_delete_book_text)

            setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }

            // Deletion happens only on this confirmation. Cancel leaves the book untouched.
            setPositiveButton(getString(R.string.delete)) { dialog, _ ->
                bookshelfViewModel.deletePublication(book)
                dialog.dismiss()
            }
        }.show()
    }

    // ----- Decorators -----
    class VerticalSpaceItemDecoration(val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // Only the bottom offset is set; the other sides keep the zero default that
            // RecyclerView passes in.
            outRect.bottom = space
        }
    }
}
