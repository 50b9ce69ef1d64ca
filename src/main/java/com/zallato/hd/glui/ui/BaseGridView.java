/*
 * Lays out a scrolling grid of equal slots and draws, focuses and clicks them. On relayout,
 * BaseLayout turns the LayoutParams and the view size into slot size, column count and content
 * height. It also maps between slot indexes, cells and pixel positions, and the view keeps its
 * focus and scroll offset through it. Drawing shifts the canvas by the scroll offset and has the
 * SlotRenderer paint each visible slot at its own origin. Keys move the focus through getNearItem
 * and report Enter to the Listener; a touch released on a slot focuses and clicks it.
 */
package com.zallato.hd.glui.ui;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zallato.hd.glui.app.AbstractGalleryActivity;
import com.zallato.hd.glui.gl.GLCanvas;

/**
 * A scrolling grid of slots: its layout places the slots, the D-pad moves the focused slot, and
 * Enter or a tap clicks it. A key that can't move the focus is left unused.
 */
public class BaseGridView extends GLView {
    /** Sizes the grid asks for; a slot width of -1 divides the width into the columns instead. */
    public static class LayoutParams {
        public int slotWidth = -1;
        public int slotHeight = -1;
        /**
         * Used when the view is wider than tall; columnsPort is used otherwise.
         */
        public int columnsLand;
        public int columnsPort;
        public int slotGap;
        /**
         * Subtracted from the computed slot width to give the slot height.
         */
        public int slotHeightOffset;
    }

    public interface SlotRenderer {
        void onSlotSizeChanged(int width, int height);

        /** Draws the slot at the canvas origin; returns non-zero while it wants another frame. */
        int renderSlot(GLCanvas canvas, int index, int width, int height);
    }

    public interface Listener {
        void onSlotClick(int index);
    }

    protected final boolean grouped;
    protected final BaseLayout layout;
    protected SlotRenderer slotRenderer;
    private Listener listener;
    private int focusIndex;
    private final Rect slotRect = new Rect();

    public BaseGridView(AbstractGalleryActivity activity, LayoutParams spec, boolean grouped) {
        this.grouped = grouped;
        // createLayout runs inside the constructor, so an override runs before the subclass's own
        // fields are set.
        layout = createLayout();
        layout.setInfo(spec);
    }

    protected BaseLayout createLayout() {
        return new BaseLayout();
    }

    public void setSlotRenderer(SlotRenderer renderer) {
        slotRenderer = renderer;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The number of slots changed: the grid is laid out again and the focus kept inside it. */
    public void setSlotCount(int count) {
        layout.slotCount = count;
        // Clamps the focus: with 3 slots, a focus of 7 becomes 2, and with none it becomes 0.
        // Before the view has a size, relayout waits for onLayout.
        focusIndex = Math.max(0, Math.min(focusIndex, count - 1));
        if (getWidth() > 0 && getHeight() > 0) {
            layout.relayout();
            setFocusIndex(focusIndex);
        }
        invalidate();
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    /** Focuses the slot and scrolls it into view. */
    public void setFocusIndex(int index) {
        focusIndex = index;
        // Scrolls as little as needed. A slot above the view puts its top at the view's top; a
        // slot below puts its bottom at the view's bottom. With a 500-pixel-high view at 0, a slot
        // from 600 to 800 scrolls to 300, and setScrollOffset then clamps to the content.
        if (layout.slotCount > 0 && getHeight() > 0) {
            Rect r = getSlotRect(index);
            int position = layout.scrollPosition;
            if (r.top < position) {
                position = r.top;
            } else if (r.bottom > position + getHeight()) {
                position = r.bottom - getHeight();
            }
            layout.setScrollOffset(position);
        }
        invalidate();
    }

    public int getScrollPosition() {
        return layout.scrollPosition;
    }

    public int getTotalHeight() {
        return layout.getTotalHeight();
    }

    /**
     * Returns one shared Rect that the next call overwrites.
     */
    public Rect getSlotRect(int index) {
        return layout.getItemRect(index, slotRect);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The layout works in this view's own size; a zero size skips relayout until a real one
        // arrives.
        layout.width = right - left;
        layout.height = bottom - top;
        if (layout.width > 0 && layout.height > 0) {
            layout.relayout();
            setFocusIndex(focusIndex);
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        drawContent(canvas);
    }

    protected void drawContent(GLCanvas canvas) {
        canvas.save();
        // Slots are placed in content coordinates, so the canvas moves up by the scroll offset and
        // only the visible range is drawn.
        canvas.translate(0, -layout.scrollPosition);
        for (int i = layout.getVisibleStart(); i < layout.getVisibleEnd(); i++) {
            drawItems(canvas, i, 0, false);
        }
        canvas.restore();
    }

    /** Draws the slot of index in the given pass. */
    public int drawItems(GLCanvas canvas, int index, int pass, boolean paused) {
        if (slotRenderer == null) {
            return 0;
        }
        // The renderer draws at the slot's top-left corner and is given the slot's size; its frame
        // request goes back to the caller.
        Rect r = getSlotRect(index);
        canvas.save();
        canvas.translate(r.left, r.top);
        int more = slotRenderer.renderSlot(canvas, index, r.width(), r.height());
        canvas.restore();
        return more;
    }

    @Override
    protected boolean onKey(KeyEvent event) {
        // Only key-down events count, and an empty grid uses no key.
        if (event.getAction() != KeyEvent.ACTION_DOWN || layout.slotCount == 0) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                int near = layout.getNearItem(focusIndex, event.getKeyCode());
                // When the focus cannot move, for example Right from the last column, the key is
                // left unused so the activity can move focus out of the grid.
                if (near == focusIndex) {
                    return false;
                }
                setFocusIndex(near);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter counts as used even when no listener is set.
                if (listener != null) {
                    listener.onSlotClick(focusIndex);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // An empty grid takes no touch; otherwise every touch is consumed and only the release
        // clicks.
        if (layout.slotCount == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = layout.findItemAt(event.getX(), event.getY());
            // -1 means a gap or a point outside the slots; such a release does nothing.
            if (index >= 0) {
                setFocusIndex(index);
                if (listener != null) {
                    listener.onSlotClick(index);
                }
            }
        }
        return true;
    }

    /** A padding of the layout; it takes a new value at once. */
    protected static class Padding {
        private int value;

        public int get() {
            return value;
        }

        public void animateTo(int target) {
            value = target;
        }
    }

    /**
     * Places slotCount slots in lines of columns, from the top: a plain grid. Directions are the
     * D-pad key codes.
     */
    public class BaseLayout {
        protected LayoutParams spec;
        protected int width;
        protected int height;
        protected int slotCount;
        /**
         * At least 1, so the index arithmetic never divides by zero.
         */
        protected int columns = 1;
        protected int slotWidth;
        protected int slotHeight;
        protected int slotGap;
        /**
         * Height of all lines with their gaps, without padding; the scroll limit is based on it.
         */
        protected int contentLength;
        /**
         * Content y at the view's top edge, kept by setScrollOffset between 0 and contentLength
         * minus height.
         */
        protected int scrollPosition;
        protected final Padding horizontalPadding = new Padding();
        protected final Padding verticalPadding = new Padding();
        /**
         * Slots from visibleStart up to, but not including, visibleEnd are drawn.
         */
        private int visibleStart;
        private int visibleEnd;

        public void setInfo(LayoutParams params) {
            spec = params;
        }

        public boolean isSelectable(int position) {
            return position >= 0 && position < slotCount;
        }

        public int getItemCount() {
            return slotCount;
        }

        public Rect getItemRect(int index, Rect r) {
            int col = getColumnOfItem(index);
            int line = getLineOfItem(index);
            int left = col * (slotWidth + slotGap) + horizontalPadding.get();
            int top = line * (slotHeight + slotGap) + verticalPadding.get();
            r.set(left, top, left + slotWidth, top + slotHeight);
            return r;
        }

        public int getVisibleStart() {
            return visibleStart;
        }

        public int getVisibleEnd() {
            return visibleEnd;
        }

        /** The slot that a move in the direction reaches, past the end the last one. */
        public int getNearItem(int index, int direction) {
            int[] cell = getNearestCell(getColumnOfItem(index), getLineOfItem(index), direction);
            int near = Math.min(cell[1] * columns + cell[0], slotCount - 1);
            return near >= 0 ? near : index;
        }

        /** The next cell in the direction; the columns end at the sides, the lines don't. */
        protected int[] getNearestCell(int col, int row, int direction) {
            switch (direction) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    col = Math.max(0, col - 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    col = Math.min(columns - 1, col + 1);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    row--;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    row++;
                    break;
            }
            return new int[]{col, row};
        }

        /** The column of the item in its line. */
        public int getColumnOfItem(int index) {
            return index % columns;
        }

        public int getLineOfItem(int item) {
            return item / columns;
        }

        protected void computeColumns(int viewHeight, int viewWidth, int itemHeight, int itemWidth, int[] output) {
            // Fits as many columns as the width allows, with a gap after all but the last: a width
            // of 1000, slot 239 and gap 10 give 1010 / 249 = 4.
            columns = Math.max(1, (slotGap + viewWidth) / (slotGap + itemWidth));
            int lines = (slotCount + columns - 1) / columns;
            // With no slots, lines is 0 and the sum is negative, so it is clamped to 0.
            contentLength = Math.max(0, lines * itemHeight + (lines - 1) * slotGap);
            // A plain grid has no padding, so slots start at the top-left corner.
            output[0] = 0;
            output[1] = 0;
        }

        protected void relayout() {
            // A fixed slot size from the params sets the gap to 0.
            if (spec.slotWidth != -1) {
                slotWidth = spec.slotWidth;
                slotHeight = spec.slotHeight;
                slotGap = 0;
            } else {
                int specColumns = width > height ? spec.columnsLand : spec.columnsPort;
                slotGap = spec.slotGap;
                // Divides the width after the gaps among the columns, less 3 pixels of slack: a
                // width of 1000, 4 columns and a gap of 10 give (1000 - 30) / 4 - 3 = 239, which
                // computeColumns then fits as 4 columns.
                slotWidth = Math.max(1, (width - slotGap * (specColumns - 1)) / specColumns) - 3;
                slotHeight = slotWidth - spec.slotHeightOffset;
            }
            if (slotRenderer != null) {
                // The renderer hears the slot size on every relayout, whether or not it changed.
                slotRenderer.onSlotSizeChanged(slotWidth, slotHeight);
            }
            int[] params = new int[2];
            computeColumns(height, width, slotHeight, slotWidth, params);
            verticalPadding.animateTo(params[1]);
            horizontalPadding.animateTo(params[0]);
            updateVisibleRange();
        }

        /** Told when the range of visible slots changes. */
        public void onRangeChanged(int firstVisibleItem, int lastVisibleItem) {
        }

        protected void updateVisibleRange() {
            int start = Math.max(0, columns * (scrollPosition / (slotHeight + slotGap)));
            int end = Math.min(slotCount,
                    columns * ((scrollPosition + height + slotHeight + slotGap - 1) / (slotHeight + slotGap)));
            setRange(start, end);
        }

        public void setScrollOffset(int offset) {
            // When the content is shorter than the view, the upper bound is negative and the
            // offset becomes 0.
            scrollPosition = Math.max(0, Math.min(offset, getTotalHeight() - height));
            updateVisibleRange();
        }

        protected void setRange(int start, int end) {
            if (start != visibleStart || end != visibleEnd) {
                visibleStart = start;
                visibleEnd = end;
                // Listeners get an inclusive last index, one less than the stored end.
                onRangeChanged(start, end - 1);
            }
        }

        public int getFirstVisible() {
            return visibleStart;
        }

        public int getLastVisible() {
            return visibleEnd - 1;
        }

        public int findItemAt(float fx, float fy) {
            int x = Math.round(fx) - horizontalPadding.get();
            // View coordinates become content coordinates by adding the scroll offset and removing
            // the padding.
            int y = Math.round(fy) + scrollPosition - verticalPadding.get();
            if (x < 0 || y < 0) {
                return -1;
            }
            int col = x / (slotWidth + slotGap);
            int row = y / (slotHeight + slotGap);
            // A point in a gap, right of the last column or past the last slot gives -1: with
            // 100-pixel slots and a gap of 10, x = 105 falls in the gap after column 0.
            if (col >= columns || x % (slotWidth + slotGap) >= slotWidth
                    || y % (slotHeight + slotGap) >= slotHeight) {
                return -1;
            }
            int index = row * columns + col;
            return index < slotCount ? index : -1;
        }

        public int getTotalHeight() {
            return contentLength;
        }

        /** A plain grid shows no dates. */
        public boolean isDateVisible(long time) {
            return false;
        }
    }
}
