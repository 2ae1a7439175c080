/*
 * Draws one centered character; setDigitCursor decides whether onDraw also paints a bar along the
 * bottom edge.
 */
package com.obtania.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.obtania.app.R;

/**
 * One character cell of {@link WelcomeDigits}. With the cursor on, a bar in the active color
 * underlines the cell.
 */
public class WelcomeDigit extends TextView {

    private static final int CURSOR_THICKNESS_DIPS = 2;

    private final Paint cursorPaint = new Paint();
    private boolean cursor = false;

    public WelcomeDigit(Context context) {
        this(context, null);
    }

    public WelcomeDigit(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        cursorPaint.setColor(getResources().getColor(R.color.welcomeActive));
    }

    public void setDigit(String digit) {
        setText(digit);
    }

    public void setDigitCursor(boolean cursor) {
        // Without invalidate the bar would only appear or vanish on the next redraw; setDigit
        // needs none because setText redraws the text itself.
        this.cursor = cursor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cursor) {
            // Thickness is worked out at each draw from the screen density, e.g. 2 dips at density
            // 3 gives a 6 px bar drawn over the text's bottom edge.
            float thickness = CURSOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density;
            canvas.drawRect(0, getHeight() - thickness, getWidth(), getHeight(), cursorPaint);
        }
    }
}
