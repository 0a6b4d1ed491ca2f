/*
 * Draws a small 3x3 preview of a gesture. A cell in the given list gets a filled blue circle;
 * every other cell gets a grey outline. Only membership matters, not the order of the cells.
 */
package com.torbelor.jhpark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码小预览：3 x 3的点，已选的点实心显示
 */
public class LockPatternIndicator extends View {

    private static final int COLOR_NORMAL = Color.parseColor("#CCCCCC");
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");

    private List<LockPatternView.Cell> cells = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * 标记选中的点
     */
    public void setIndicator(List<LockPatternView.Cell> cells) {
        // Because the list is copied, later changes to the caller's list stay hidden until
        // setIndicator is called again.
        this.cells = new ArrayList<>(cells);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        // The radius is a quarter of the smaller cell side. A 90x60 view gives 30x20 cells and r =
        // 5.
        float r = Math.min(cellWidth, cellHeight) / 4f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Matches a freshly built Cell because Cell.equals compares only row and column.
                boolean chosen = cells.contains(new LockPatternView.Cell(row, column));
                paint.setColor(chosen ? COLOR_SELECTED : COLOR_NORMAL);
                paint.setStyle(chosen ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight, r, paint);
            }
        }
    }
}
