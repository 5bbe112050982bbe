/*
 * Implements a 3×3 pattern lock: touch events collect grid nodes into an ordered list, onDraw
 * draws that list as a path over the dots, and on release the sequence goes to the listener as a
 * dash-joined string. The touch handler and onDraw share selectedNodes, the finger position and
 * the isDrawing and isErrorState flags, and each change calls invalidate so the next draw shows
 * it. A too-short pattern or a call to showError puts the view in an error state that clears
 * itself after a delay unless a new touch comes first.
 */
package de.norrorix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    public interface OnPatternCompleteListener {
        void onPatternComplete(String pattern);
    }
    /**
     * Node n lies at row n / 3 and column n % 3, so nodes 0 to 8 run row by row. MIN_NODES is the
     * shortest pattern that reaches the listener.
     */
    private static final int GRID_SIZE = 3; private static final int MIN_NODES = 4;
    /**
     * selectedNodes keeps selection order and never holds a node twice, because checkAndAddNode
     * refuses nodes already in it.
     */
    private final List<Integer> selectedNodes = new ArrayList<>(); private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path linePath = new Path();
    /**
     * A touch coordinate of -1 means there is no live finger position, and onDraw extends the path
     * to the finger only when both coordinates are non-negative. clearAfterError is one stored
     * instance so that removeCallbacks can cancel exactly the clear that showError posted.
     */
    private OnPatternCompleteListener listener; private float touchX = -1; private float touchY = -1; private boolean isDrawing = false; private boolean isErrorState = false; private final Runnable clearAfterError = this::clearPattern;
    public PatternLockView(Context context) { super(context); init(); } public PatternLockView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    private void init() { dotPaint.setStyle(Paint.Style.FILL); ringPaint.setStyle(Paint.Style.STROKE); ringPaint.setStrokeWidth(dpToPx(2.5f)); linePaint.setStyle(Paint.Style.STROKE); linePaint.setStrokeWidth(dpToPx(4f)); linePaint.setStrokeCap(Paint.Cap.ROUND); linePaint.setStrokeJoin(Paint.Join.ROUND); }
    /**
     * showError leaves the nodes on screen in error colors and schedules clearPattern 650 ms
     * later. clearPattern resets all touch and error state.
     */
    public void setOnPatternCompleteListener(OnPatternCompleteListener l) { listener = l; } public void showError() { isErrorState = true; invalidate(); postDelayed(clearAfterError, 650); } public void clearPattern() { selectedNodes.clear(); isDrawing = false; isErrorState = false; touchX = -1; touchY = -1; invalidate(); }
    /**
     * Always measures a square: the smaller offered size, with 280 dp used for any size of 0. For
     * example, 1080 by 1920 gives 1080 by 1080. The spec modes are not consulted.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { int w = MeasureSpec.getSize(widthMeasureSpec); int h = MeasureSpec.getSize(heightMeasureSpec); int size = Math.min(w <= 0 ? (int) dpToPx(280) : w, h <= 0 ? (int) dpToPx(280) : h); setMeasuredDimension(size, size); }
    /**
     * Draws the path first so the dots sit on top of it. In a 900-pixel view each cell is 300
     * pixels, node 4 is centered at (450, 450), dots have radius 42 and rings radius 90. Selected
     * nodes get a ring and a dot 15 percent larger.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); int width = getWidth(); int height = getHeight(); float cellW = width / (float) GRID_SIZE; float cellH = height / (float) GRID_SIZE; float dotRadius = Math.min(cellW, cellH) * 0.14f; float ringRadius = Math.min(cellW, cellH) * 0.30f; int activeColor = Color.parseColor(isErrorState ? "#EF4444" : "#F4F4F5"); int lineColor = isErrorState ? Color.argb(180, 239, 68, 68) : Color.argb(170, 244, 244, 245); int inactiveColor = Color.parseColor("#52525B"); if (!selectedNodes.isEmpty()) { linePath.reset(); for (int i = 0; i < selectedNodes.size(); i++) { int node = selectedNodes.get(i); float cx = getCenterX(node, cellW); float cy = getCenterY(node, cellH); if (i == 0) linePath.moveTo(cx, cy); else linePath.lineTo(cx, cy); } if (isDrawing && touchX >= 0 && touchY >= 0) linePath.lineTo(touchX, touchY); linePaint.setColor(lineColor); canvas.drawPath(linePath, linePaint); } for (int node = 0; node < GRID_SIZE * GRID_SIZE; node++) { float cx = getCenterX(node, cellW); float cy = getCenterY(node, cellH); if (selectedNodes.contains(node)) { ringPaint.setColor(activeColor); canvas.drawCircle(cx, cy, ringRadius, ringPaint); dotPaint.setColor(activeColor); canvas.drawCircle(cx, cy, dotRadius * 1.15f, dotPaint); } else { dotPaint.setColor(inactiveColor); canvas.drawCircle(cx, cy, dotRadius, dotPaint); } } }
    /**
     * A new ACTION_DOWN discards the previous pattern, any error and its pending clear. On release,
     * an empty pattern does nothing, and one to three nodes show the error without calling the
     * listener.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { if (!isEnabled()) return false; float x = event.getX(); float y = event.getY(); switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: removeCallbacks(clearAfterError); selectedNodes.clear(); isErrorState = false; isDrawing = true; touchX = x; touchY = y; checkAndAddNode(x, y); invalidate(); return true; case MotionEvent.ACTION_MOVE: if (!isDrawing) return false; touchX = x; touchY = y; checkAndAddNode(x, y); invalidate(); return true; case MotionEvent.ACTION_UP: if (!isDrawing) return false; isDrawing = false; touchX = -1; touchY = -1; invalidate(); if (!selectedNodes.isEmpty()) { if (selectedNodes.size() < MIN_NODES) showError(); else if (listener != null) listener.onPatternComplete(serializePattern(selectedNodes)); } return true; case MotionEvent.ACTION_CANCEL: clearPattern(); return true; default: return super.onTouchEvent(event); } }
    /**
     * A touch selects the first node within 34 percent of the smaller cell side, which is 102
     * pixels for 300-pixel cells, so touches in the gaps select nothing. Touching an already
     * selected node adds nothing. A straight jump over an unselected node, such as 0 to 2 over 1,
     * inserts the skipped node first.
     */
    private void checkAndAddNode(float x, float y) { float cellW = getWidth() / (float) GRID_SIZE; float cellH = getHeight() / (float) GRID_SIZE; float hit = Math.min(cellW, cellH) * 0.34f; for (int node = 0; node < GRID_SIZE * GRID_SIZE; node++) { float cx = getCenterX(node, cellW); float cy = getCenterY(node, cellH); float dx = x - cx; float dy = y - cy; if (dx * dx + dy * dy > hit * hit) continue; if (selectedNodes.contains(node)) return; if (!selectedNodes.isEmpty()) { int middle = getIntermediateNode(selectedNodes.get(selectedNodes.size() - 1), node); if (middle != -1 && !selectedNodes.contains(middle)) selectedNodes.add(middle); } selectedNodes.add(node); performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); return; } }
    /**
     * The midpoint is a node only when both the row sum and the column sum are even. Node 0 at
     * (0,0) and node 8 at (2,2) give 4, while 0 and 5 at (1,2) give -1 because the row sum is odd.
     * Calling it with a equal to b also gives -1.
     */
    private static int getIntermediateNode(int a, int b) { int ar = a / GRID_SIZE; int ac = a % GRID_SIZE; int br = b / GRID_SIZE; int bc = b % GRID_SIZE; if ((ar + br) % 2 != 0 || (ac + bc) % 2 != 0) return -1; int mid = ((ar + br) / 2) * GRID_SIZE + ((ac + bc) / 2); return mid == a || mid == b ? -1 : mid; }
    private static float getCenterX(int node, float cellW) { return (node % GRID_SIZE + 0.5f) * cellW; }
    private static float getCenterY(int node, float cellH) { return (node / GRID_SIZE + 0.5f) * cellH; }
    /**
     * For example, [0, 4, 8, 5] becomes "0-4-8-5".
     */
    private static String serializePattern(List<Integer> nodes) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < nodes.size(); i++) { if (i > 0) sb.append('-'); sb.append(nodes.get(i)); } return sb.toString(); }
    private float dpToPx(float dp) { return dp * getResources().getDisplayMetrics().density; }
}
