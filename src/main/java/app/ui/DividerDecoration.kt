/*
 * Draws a thin horizontal divider below RecyclerView rows. The constructor puts the resolved color
 * and a stroke width converted from dp to pixels into one shared paint. getItemOffsets reserves
 * that many pixels under each row, and onDraw strokes a line in that gap, but only under the rows
 * at adapter positions 0 and 1.
 */
package app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class DividerDecoration(context: Context, @ColorRes color: Int, width: Float) : RecyclerView.ItemDecoration() {
    var paint: Paint = Paint()

    init {
        paint.color = ContextCompat.getColor(context, color)
        // Converts dp to pixels using screen density: at density 2.0, a width of 0.5 gives a 1 px
        // stroke.
        paint.strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width, context.resources.displayMetrics)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
        if (pos < state.itemCount) {
            outRect.set(0, 0, 0, paint.strokeWidth.toInt())
        } else {
            outRect.setEmpty()
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Half the stroke puts the line's center inside the reserved gap; a 1 px stroke truncates
        // this to 0.
        val offset = (paint.getStrokeWidth() / 2).toInt()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = (child.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
            if (pos == 0 || pos == 1) {
                if (pos < state.itemCount) {
                    c.drawLine(child.left.toFloat(), (child.bottom + offset).toFloat(), child.right.toFloat(),
                        (child.bottom + offset).toFloat(), paint)
                }
            }
        }
    }
}
