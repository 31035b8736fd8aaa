/*
 * Recomputes the grid's column count from its current width before every layout pass.
 */
package org.readium.r2.testapp.opds

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A grid with as many columns of [columnWidth] dp as the list's width holds, at least one. */
class GridAutoFitLayoutManager(context: Context, columnWidth: Int) : GridLayoutManager(context, 1) {

    private val columnWidthPx = columnWidth * context.resources.displayMetrics.density

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // Width is 0 before the first measure, so the span count of 1 from the constructor stays.
        if (width > 0) {
            // Example: 120 dp columns at density 1 in a 320-pixel list with no padding give 320 /
            // 120 = 2.67, which truncates to 2 columns.
            spanCount = maxOf(1, ((width - paddingLeft - paddingRight) / columnWidthPx).toInt())
        }
        super.onLayoutChildren(recycler, state)
    }
}
