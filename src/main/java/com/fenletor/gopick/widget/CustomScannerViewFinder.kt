package com.fenletor.gopick.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.fenletor.gopick.R
import me.dm7.barcodescanner.core.ViewFinderView

@Suppress("DEPRECATION")
class CustomScannerViewFinder : ViewFinderView {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        setSquareViewFinder(true)
        setBorderColor(ContextCompat.getColor(context, R.color.colorQRCodeBorder))
        setBorderStrokeWidth(4)
        setBorderLineLength(40)
        setBorderCornerRadius(12)
        setMaskColor(Color.TRANSPARENT)
    }

    /**
     * Example: in portrait, a parent rect of (100, 200, 700, 800) becomes (200, 300, 600, 700).
     * The 600 px square scan area shrinks to 400 px. In landscape the margin is 20, giving 560 px.
     * A new Rect is built on each call.
     */
    override fun getFramingRect(): Rect {
        val framingRect = super.getFramingRect()
        val resizeFramingRect = Rect()

        // margin according to the screen orientation
        val margin =
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 100 else 20

        resizeFramingRect.set(
            framingRect.left + margin,
            framingRect.top + margin,
            framingRect.right - margin,
            framingRect.bottom - margin
        )

        return resizeFramingRect
    }
}
