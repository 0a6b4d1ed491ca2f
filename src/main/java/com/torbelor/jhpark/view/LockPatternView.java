/*
 * Turns a drag across a 3x3 grid into an ordered list of cells. A cell joins when the finger
 * enters its circle, and a skipped middle cell joins first. Lines connect consecutive cells, plus
 * a loose line to the finger. The pattern list keeps the order and the selected grid answers
 * membership; the two change only together. The listener gets onPatternStart at the first hit, and
 * a copy of the pattern at finger-up. setPattern only recolors, while a new touch-down or the
 * delayed clear resets everything.
 */
package com.torbelor.jhpark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码九宫格：手指经过的点依次连接，抬起时回调所选的点
 */
public class LockPatternView extends View {

    /**
     * 九宫格中的一个点
     */
    public static class Cell {
        private final int row;
        private final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Cell)) {
                return false;
            }
            Cell cell = (Cell) o;
            return row == cell.row && column == cell.column;
        }

        @Override
        public int hashCode() {
            // Gives each of the 9 cells a distinct value from 0 to 8, consistent with equals.
            return row * 3 + column;
        }
    }

    /**
     * 当前手势的显示方式：正常颜色 / 红色
     */
    public enum DisplayMode {
        DEFAULT, ERROR
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternComplete(List<Cell> cells);
    }

    private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");
    private static final int COLOR_ERROR = Color.parseColor("#E53935");

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[3][3];
    private DisplayMode displayMode = DisplayMode.DEFAULT;
    private OnPatternListener onPatternListener;
    /**
     * True from the first hit cell until finger-up or cancel. It gates both the loose line and the
     * complete callback.
     */
    private boolean patternInProgress = false;
    private float touchX;
    private float touchY;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * A single shared instance, so removeCallbacks can find and drop a clear that was posted
     * earlier.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circlePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /**
     * 设置当前手势的显示方式
     */
    public void setPattern(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * 延时清除手势
     */
    public void postClearPatternRunnable(long delay) {
        // Any earlier pending clear is dropped first, so only the latest delay counts.
        removeCallbacks(clearPatternRunnable);
        postDelayed(clearPatternRunnable, delay);
    }

    public void removePostClearPatternRunnable() {
        removeCallbacks(clearPatternRunnable);
    }

    private void clearPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                selected[i][j] = false;
            }
        }
        // Resetting the mode here keeps the red ERROR look from carrying into the next attempt.
        displayMode = DisplayMode.DEFAULT;
        invalidate();
    }

    private float cellWidth() {
        return getWidth() / 3f;
    }

    private float cellHeight() {
        return getHeight() / 3f;
    }

    private float centerX(int column) {
        return (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return (row + 0.5f) * cellHeight();
    }

    private float radius() {
        // The hit radius is a third of the smaller cell side. In a 300x300 view the cells are 100
        // pixels and r is about 33, which leaves 33-pixel dead zones between circles.
        return Math.min(cellWidth(), cellHeight()) / 3f;
    }

    /**
     * 触点在某点半径内时返回该点
     */
    private Cell hitCell(float x, float y) {
        float r = radius();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                // Comparing squared distances avoids a square root. A touch exactly on the rim
                // counts as a hit.
                if (dx * dx + dy * dy <= r * r) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    /**
     * 加入触点所在的点；一个点只连接一次，跨过的中间点一并连接
     */
    private boolean addHit(float x, float y) {
        Cell cell = hitCell(x, y);
        // A cell already in the pattern is never added twice.
        if (cell == null || selected[cell.row][cell.column]) {
            return false;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // A jump of two rows and/or two columns passes over a middle cell. From (0,0), a jump
            // to (2,2) adds (1,1) first, and a jump to (0,2) adds (0,1). A zero-zero jump would be
            // the same cell, which is already rejected above. Moves like (0,0) to (1,2) have no
            // middle cell and link directly.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                int midRow = last.row + dRow / 2;
                int midColumn = last.column + dColumn / 2;
                // A middle cell that is already used is not added again.
                if (!selected[midRow][midColumn]) {
                    addCell(new Cell(midRow, midColumn));
                }
            }
        }
        addCell(cell);
        return true;
    }

    private void addCell(Cell cell) {
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending delayed clear and starts from an empty grid.
                removeCallbacks(clearPatternRunnable);
                clearPattern();
                touchX = x;
                touchY = y;
                // If the finger lands outside every circle, startPattern waits until move handling
                // reaches a cell.
                if (addHit(x, y)) {
                    startPattern();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                touchX = x;
                touchY = y;
                // The points batched into this event are tested first, in order, so a fast swipe
                // cannot skip a cell lying between two reported positions.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    if (addHit(event.getHistoricalX(i), event.getHistoricalY(i)) && !patternInProgress) {
                        startPattern();
                    }
                }
                if (addHit(x, y) && !patternInProgress) {
                    startPattern();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A touch that never hit a cell ends with no callback.
                if (patternInProgress) {
                    patternInProgress = false;
                    if (onPatternListener != null) {
                        // The listener gets a copy, so a later clear does not empty its list.
                        onPatternListener.onPatternComplete(new ArrayList<>(pattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pattern with no complete callback, and clearPattern already
                // redraws.
                patternInProgress = false;
                clearPattern();
                return true;
        }
        return false;
    }

    private void startPattern() {
        patternInProgress = true;
        if (onPatternListener != null) {
            onPatternListener.onPatternStart();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = displayMode == DisplayMode.ERROR ? COLOR_ERROR : COLOR_SELECTED;
        float r = radius();
        // 连线
        linePaint.setColor(color);
        // Draws one segment per consecutive pair, starting at index 1, so a single-cell pattern
        // draws none.
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        if (patternInProgress && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
        // 圆圈：外圈描边，选中的点加实心圆
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                circlePaint.setStyle(Paint.Style.STROKE);
                // Unselected rings stay grey. Selected rings and dots are blue, or red in ERROR
                // mode.
                circlePaint.setColor(selected[row][column] ? color : COLOR_NORMAL);
                canvas.drawCircle(cx, cy, r, circlePaint);
                if (selected[row][column]) {
                    circlePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, r / 3f, circlePaint);
                }
            }
        }
    }
}
