/*
 * Turns touches into an ordered list of cells: onTouchEvent passes each point to addCellAt, which
 * hit-tests it with cellAt and appends new cells to mPattern. The listener hears the start, each
 * added cell, the finished pattern and every clear, always given a fresh copy of the list. onDraw
 * paints from the same state, lines first, then dots. Callers change the look with setDisplayMode
 * and reset it with clearPattern.
 */
package net.ralnovik.lock4whatsapp.widget.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots. A touch that goes down and moves over dots adds each dot once, in order;
 * lifting the finger ends the pattern. Dots and the path are drawn in the colour of the current
 * display mode. A disabled view ignores touches.
 */
public class LockPatternView extends View {

    private static final int SIZE = 3;
    /**
     * Unselected dots use the idle colour; selected dots and lines use the colour of the display
     * mode.
     */
    private static final int COLOR_IDLE = 0xFFB0BEC5;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFF44336;

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * One dot of the grid; there is a single instance per row and column.
     */
    public static final class Cell {
        /**
         * One shared instance per position, and Cell does not override equals, so
         * mPattern.contains and comparisons rely on Cell.of always returning the same object.
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int mRow;
        private final int mColumn;

        private Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public static Cell of(int row, int column) {
            // A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return CELLS[row][column];
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        @Override
        public String toString() {
            return "(" + mRow + "," + mColumn + ")";
        }
    }

    /**
     * Cells in drawing order without duplicates, so at most nine.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(SIZE * SIZE);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mOnPatternListener;
    /**
     * Set by the first added cell and reset on lift or clear; a touch that hits no dot never sets
     * it, so lifting then reports nothing.
     */
    private boolean mInProgress;
    /**
     * Last touch point, the end of the line drawn from the last dot to the finger.
     */
    private float mTouchX;
    private float mTouchY;

    public LockPatternView(Context context) {
        super(context);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mOnPatternListener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    /**
     * Forgets the drawn pattern and goes back to the Correct mode.
     */
    public void clearPattern() {
        mPattern.clear();
        mInProgress = false;
        mDisplayMode = DisplayMode.Correct;
        invalidate();
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square of the smaller side, e.g. 300 by 500 becomes 300 by 300.
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so a disabled view leaves the touch unconsumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch starts a new pattern; the old one, perhaps still shown as Wrong, is
                // cleared first, which also resets the mode.
                if (!mPattern.isEmpty()) {
                    clearPattern();
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into one move event are tested in order, so a fast swipe still
                // picks up dots it passed between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (mInProgress) {
                    mInProgress = false;
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without a detection callback.
                clearPattern();
                break;
        }
        mTouchX = event.getX();
        mTouchY = event.getY();
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || mPattern.contains(cell)) {
            return;
        }
        // onPatternStart fires before the first cell is added, which is what lets a listener
        // cancel a pending clear in time.
        if (!mInProgress) {
            mInProgress = true;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        }
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(new ArrayList<>(mPattern));
        }
    }

    /**
     * The dot whose touch circle (a third of a cell's width in radius) holds the point, or null.
     */
    private Cell cellAt(float x, float y) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        // Before layout the size is zero, and no cell can be hit.
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        // Example: 300 px wide with no padding gives 100 px cells; x = 150 is column 1 with centre
        // 150, and the hit radius is 33.3, so x from about 117 to 183 can hit.
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        // Casting truncates toward zero, so a point up to one cell left of or above the grid still
        // lands in index 0, and the circle test below rejects it.
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        float radius = Math.min(cellWidth, cellHeight) / 3;
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are a tenth of the smaller cell side in radius and twice that when selected; lines
        // are as wide as that radius.
        float dotRadius = Math.min(cellWidth(), cellHeight()) / 10;
        int modeColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dotRadius);
        mPaint.setColor(modeColor);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), mPaint);
        }
        // While drawing, one more line runs from the last dot to the finger.
        if (mInProgress && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mTouchX, mTouchY, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean selected = mPattern.contains(Cell.of(row, column));
                mPaint.setColor(selected ? modeColor : COLOR_IDLE);
                canvas.drawCircle(centerX(column), centerY(row), selected ? dotRadius * 2 : dotRadius, mPaint);
            }
        }
    }
}
