/*
 * A photo grid that can gather media items into groups, each drawn with a 40-pixel text header
 * above it, and that tracks which items are selected. When grouping is on, relayout in GroupLayout
 * sizes the slots and fits the column count. It then builds the groups from the media list, giving
 * each a day, first item, first grid line and line count. Next it turns the line counts into pixel
 * start offsets and derives the visible item range from the scroll position. Drawing, hit testing
 * and keyboard-style moves all read the shared per-item groups array and the ordered groupList, so
 * relayout must run before any of them gives grouped results.
 */
package com.zallato.hd.glui.ui;

import android.graphics.Color;
import android.graphics.Rect;

import com.zallato.hd.gallery.R;
import com.zallato.hd.gallery.entity.MediaInfo;
import com.zallato.hd.gallery.log.Logger;
import com.zallato.hd.gallery.util.CollectionUtils;
import com.zallato.hd.glui.app.AbstractGalleryActivity;
import com.zallato.hd.glui.data.DataSource;
import com.zallato.hd.glui.data.MediaDataSource;
import com.zallato.hd.glui.gl.GLCanvas;
import com.zallato.hd.glui.gl.GLText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class GroupGridView extends BaseGridView {
    private static final String tag = GroupLayout.class.getSimpleName();

    /**
     * One entry per media item, in list order; entry i is the group of item i, so all items of a
     * group share one GroupInfo object.
     */
    private GroupInfo[] groups;
    private MediaDataSource source;
    /**
     * The distinct groups in the order they were opened, so their header lines and start positions
     * only grow along the list.
     */
    private List<GroupInfo> groupList;

    private String yearLabel;
    private String monthLabel;
    private String dayLabel;
    private String storageLabel;
    private String albumLabel;
    private String sheetLabel;

    /**
     * Maps item position to its selected state; deselected items stay as false entries, which
     * isSelected treats the same as absent.
     */
    private Hashtable<Integer, Boolean> selectedMap;

    public GroupGridView(AbstractGalleryActivity activity, LayoutParams layoutParams, boolean grouped) {
        super(activity, layoutParams, grouped);

        yearLabel = activity.getResources().getString(R.string.year);
        monthLabel = activity.getResources().getString(R.string.month);
        dayLabel = activity.getResources().getString(R.string.day);
        storageLabel = activity.getResources().getString(R.string.external_storage);
        albumLabel = activity.getResources().getString(R.string.zallato_album);
        sheetLabel = activity.getResources().getString(R.string.sheet);

        selectedMap = new Hashtable<Integer, Boolean>();
    }

    public void setSource(DataSource source) {
        // The cast throws ClassCastException for any source that is not a MediaDataSource.
        this.source = (MediaDataSource) source;
    }

    public List<GroupInfo> getGroupList() {
        return groupList;
    }

    public int getContentLength() {
        // For the grouped layout this is the value computeColumns derives, header space included.
        return layout.contentLength;
    }

    /**
     * Flips the stored state of one position and returns the new state; a position never seen
     * before becomes selected.
     */
    public boolean toggleSelection(int position) {
        boolean selected;
        if (isSelected(position)) {
            selectedMap.put(position, false);
            selected = false;
        } else {
            selectedMap.put(position, true);
            selected = true;
        }
        return selected;
    }

    public void clearSelection() {
        selectedMap.clear();
    }

    public boolean isSelected(int item) {
        Boolean selected = selectedMap.get(item);
        if (selected == null) {
            return false;
        } else {
            return selected;
        }
    }

    @Override
    protected BaseLayout createLayout() {
        // Only the grouped mode gets the header-aware layout; otherwise the plain base layout
        // handles all geometry.
        if (grouped) {
            return new GroupLayout();
        } else {
            return new BaseLayout();
        }
    }

    @Override
    protected void drawContent(GLCanvas canvas) {
        super.drawContent(canvas);
    }

    @Override
    public int drawItems(GLCanvas canvas, int index, int pass, boolean paused) {
        if (grouped) {
            // Runs for every drawn index, but draws only at the first item of a group, before the
            // items themselves.
            drawGroupHeader(canvas, index);
        }

        return super.drawItems(canvas, index, pass, paused);
    }

    private void drawGroupHeader(GLCanvas canvas, int position) {
        if (isGroupHeader(position)) {
            // The save and restore pair keeps the header translate from shifting anything drawn
            // after it.
            canvas.save(2);
            Rect r = getSlotRect(position);
            int cx = r.left;
            // The header sits in the 40-pixel band that getItemRect leaves above a group's first
            // line.
            int cy = r.top - 40;

            GroupInfo groupInfo = groups[position];
            final String title;
            // A group covering one day shows a full date; otherwise the end part drops the year,
            // or the year and month, when they match the start, e.g. a range inside one month ends
            // with just the day and day label.
            if (groupInfo.groupStartCreated == groupInfo.groupEndCreated) {
                title = formatGroupTitle(groups[position].groupEndCreated, 3);
            } else {
                String startTitle = formatGroupTitle(groups[position].groupStartCreated, 3);
                int level = getDateLevel(groupInfo.groupStartCreated, groupInfo.groupEndCreated);
                String endTitle = formatGroupTitle(groups[position].groupEndCreated, level);
                title = startTitle + "~" + endTitle;
            }

            final GLText glText = GLText.newInstance(title
                            + " (" + groups[position].groupItemNum + sheetLabel + ")", 20,
                    Color.WHITE, false);

            canvas.translate(cx, cy, 0);
            glText.draw(canvas, 0, 0);
            canvas.restore();
        }
    }

    /**
     * Arguments are local day counts since the epoch, read as UTC days. The result is 1 for the
     * same year and month, 2 for the same year but a different month, and 3 for a different year.
     */
    private int getDateLevel(long start, long end) {
        int level = 1;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Days times 86,400,000 gives milliseconds; read in UTC this yields the calendar date the
        // day count stands for.
        calendar.setTimeInMillis(start * 1000 * 60 * 60 * 24);
        int minYear = calendar.get(Calendar.YEAR);
        int minMonth = calendar.get(Calendar.MONTH);

        calendar.setTimeInMillis(end * 1000 * 60 * 60 * 24);
        int maxYear = calendar.get(Calendar.YEAR);
        int maxMonth = calendar.get(Calendar.MONTH);

        if (minYear == maxYear) {
            if (minMonth != maxMonth) {
                level = 2;
            }
        } else {
            level = 3;
        }

        return level;
    }

    private String formatGroupTitle(long createdDay, int level) {
        String result;
        // The markers -2 and -1 are set from the media's created value unchanged, and show the
        // album or storage label instead of a date.
        if (createdDay == -2) {
            result = albumLabel;
        } else if (createdDay == -1) {
            result = storageLabel;
        } else {
            // The local day count is read as a UTC day, which gives the local date.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(createdDay * 1000 * 60 * 60 * 24);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            switch (level) {
                case 3:
                    // The month from Calendar counts from 0, so one is added for display.
                    result = year + yearLabel + (month + 1) + monthLabel + day + dayLabel;
                    break;
                case 2:
                    result = (month + 1) + monthLabel + day + dayLabel;
                    break;
                case 1:
                    result = day + dayLabel;
                    break;
                default:
                    // Only levels 1 to 3 come from getDateLevel or the callers here.
                    throw new RuntimeException("invalid level");
            }
        }

        return result;
    }

    private boolean isGroupHeader(int position) {
        boolean result = false;
        // Out-of-range positions, or no groups built yet, count as not a header.
        if (groups != null && position >= 0 && position < groups.length) {
            result = groups[position].groupHeaderIndex == position;
        }
        return result;
    }

    public class GroupLayout extends BaseLayout {

        /**
         * Sum of all groups' line counts, set at the end of initGroups.
         */
        private int totalLines;
        /**
         * Number of groups, set at the end of initGroups; each one adds a 40-pixel header band.
         */
        private int groupCount;

        @Override
        public void setInfo(LayoutParams params) {
            super.setInfo(params);
        }

        @Override
        public boolean isSelectable(int position) {
            return super.isSelectable(position);
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public Rect getItemRect(int index, Rect r) {
            if (groups != null && index >= 0 && index < groups.length) {
                int groupStart = groups[index].groupHeaderIndex;
                int line = groups[index].groupHeaderLine + (index - groupStart) / columns;
                int col = index - groupStart
                        - columns * (line - groups[index].groupHeaderLine);

                int delta = horizontalPadding.get();

                int left = col * (slotWidth + slotGap) + delta;
                // The vertical offset counts one 40-pixel band for this group and for each group
                // before it, as groupId is the group's ordinal.
                int top = line * (slotHeight + slotGap)
                        + verticalPadding.get() + 40 * (groups[index].groupId + 1);

                // Each slot is shifted 10 pixels right of its column position.
                r.set(left + 10, top, left + slotWidth + 10, top + slotHeight);
            } else {
                // This branch returns a fresh empty rect and leaves the caller's rect untouched,
                // so callers must use the return value.
                r = new Rect(0, 0, 0, 0);
            }
            return r;
        }

        @Override
        public int getVisibleStart() {
            return super.getVisibleStart();
        }

        @Override
        public int getVisibleEnd() {
            return super.getVisibleEnd();
        }

        @Override
        public int getNearItem(int index, int direction) {
            if (groups != null && index >= 0 && index < groups.length) {
                int groupStart = groups[index].groupHeaderIndex;
                int headerLine = groups[index].groupHeaderLine;
                // Row and column are found as in getItemRect, then handed to getNearestCell
                // together with the move direction.
                int row = (index - groupStart) / columns + headerLine;
                int col = index - groupStart - (row - headerLine) * columns;
                Logger.d(tag, "col " + col + " row " + row);
                int[] nearCell = getNearestCell(col, row, direction);
                int nearCol = nearCell[0];
                int nearRow = nearCell[1];
                Logger.d(tag, "nearCol " + nearCol + " nearRow " + nearRow);
                // The target row may fall in another group, so the group is looked up again by
                // line.
                GroupInfo group = findGroupByLine(nearRow);
                if (group != null) {
                    int near;
                    // 超出所在group时取该group的最后一个
                    if ((nearRow - group.groupHeaderLine) * columns + nearCol >= group.groupItemNum) {
                        // A cell past the group's last item snaps to that last item; e.g. a group
                        // of 6 in 4 columns has only 2 cells on its second line, so column 3 there
                        // gives item header+5.
                        near = group.groupHeaderIndex + group.groupItemNum - 1;
                    } else {
                        near = (nearRow - group.groupHeaderLine) * columns + group.groupHeaderIndex + nearCol;
                    }
                    Logger.d(tag, "near " + near);
                    // An index outside the slot count leaves the current index unchanged.
                    if (near >= 0 && near < slotCount) {
                        index = near;
                    }
                }
            }
            return index;
        }

        protected GroupInfo findGroupByLine(int line) {
            if (!CollectionUtils.isEmpty(groupList)) {
                // Scanning from the last group, the first whose header line is not below the given
                // line owns it, since header lines grow along groupList.
                for (int i = groupList.size() - 1; i >= 0; i--) {
                    GroupInfo group = groupList.get(i);
                    if (line >= group.groupHeaderLine) {
                        return group;
                    }
                }
            }
            return null;
        }

        @Override
        public int getColumnOfItem(int index) {
            int column = 0;
            if (groups != null && index >= 0 && index < groups.length) {
                int groupStart = groups[index].groupHeaderIndex;
                int positionInGroup = index - groupStart;
                int line = groups[index].groupHeaderLine + (index - groupStart) / columns;
                int lineStart = (line - groups[index].groupHeaderLine) * columns;
                column = positionInGroup - lineStart;
            } else {
                column = index;
            }

            return column;
        }

        @Override
        public int getLineOfItem(int item) {

            int line = item;
            if (groups != null && item >= 0 && item < groups.length) {
                int groupStart = groups[item].groupHeaderIndex;
                line = groups[item].groupHeaderLine + (item - groupStart) / columns;
            }
            return line;
        }

        @Override
        protected void computeColumns(int viewHeight, int viewWidth, int itemHeight, int itemWidth, int[] output) {
            // Counts slots that fit with one gap between each; e.g. width 1080, slot 260, gap 10
            // gives 1090/270 = 4 columns; a width too small for one slot still gets 1 column.
            int fitted = (slotGap + viewWidth) / (slotGap + itemWidth);
            columns = fitted == 0 ? 1 : fitted;

            // Groups are built once the columns are known, because their line counts use them.
            initGroups();

            // Both padding outputs are 0, so relayout animates both paddings to zero.
            output[0] = 0;

            // totalLines and groupCount come from initGroups, which has just run. The last
            // term reserves one 40-pixel header per group. For example, 5 lines of 100 with gap 10
            // and 2 groups give 500+40+80 = 620.
            contentLength = totalLines * itemHeight + (totalLines - 1) * slotGap + 40 * groupCount;

            output[1] = 0;
        }

        @Override
        protected void relayout() {

            // Groups are built in computeColumns, before it reads the totals that initGroups sets.
            if (spec.slotWidth != -1) {
                // A fixed slot size from the spec uses no gap between slots.
                slotWidth = spec.slotWidth;
                slotHeight = spec.slotHeight;
                slotGap = 0;
            } else {
                int specColumns;
                if (width > height) {
                    specColumns = spec.columnsLand;
                } else {
                    specColumns = spec.columnsPort;
                }

                slotGap = spec.slotGap;
                // E.g. width 1080, gap 10 and 4 columns give (1080-30)/4 = 262, minus 3 is 259;
                // max keeps the division result at least 1 before the 3 is taken off.
                slotWidth = Math.max(1, (width - slotGap * (specColumns - 1)) / specColumns) - 3;
                slotHeight = slotWidth - spec.slotHeightOffset;
            }

            // The renderer hears the new slot size before the columns and groups are rebuilt.
            if (GroupGridView.this.slotRenderer != null) {
                GroupGridView.this.slotRenderer.onSlotSizeChanged(slotWidth, slotHeight);
            }

            int[] params = new int[2];
            computeColumns(height, width, slotHeight, slotWidth, params);
            verticalPadding.animateTo(params[1]);
            horizontalPadding.animateTo(params[0]);

            // Needs the groupLineNum values that computeColumns has just set through initGroups.
            computeGroupPositions();

            // Runs last, as it reads the group start positions set just above.
            updateVisibleRange();
        }

        /**
         * Leaves all group state untouched when there is no source or its list is empty, so
         * earlier groups and totals stay in use.
         */
        private void initGroups() {
            Logger.d(tag, "enter initGroup");
            if (source == null || CollectionUtils.isEmpty(source.getMediaList())) {
                return;
            }
            // Groups are rebuilt only when the source reports a change or none exist yet;
            // otherwise the earlier groups and their line counts are kept.
            if (source.isChanged() || groups == null) {
                List<MediaInfo> collection = source.getMediaList();
                groups = new GroupInfo[collection.size()];

                groupList = new ArrayList<GroupInfo>();

                GroupInfo currentGroup = null;

                int size = collection.size();
                for (int i = 0; i < size; i++) {
                    MediaInfo item = collection.get(i);

                    // created is in seconds; adding the zone offset before dividing by 86400 gives
                    // the local day, e.g. 172800 with an offset of 28800 gives 201600/86400 = 2.
                    boolean isSpecialFlag = item.created == -1 || item.created == -2L;

                    // created换算成天数, -1和-2是特殊标记, 保持原值; days are counted in local time
                    long createdDay = isSpecialFlag ? item.created : ((item.created
                            + TimeZone.getDefault().getOffset(item.created * 1000) / 1000) / (60 * 60 * 24));

                    // 如果两个media的created在同一天, 则隶属于同一个group
                    if (i > 0 && createdDay == groups[i - 1].groupStartCreated) {
                        // An item whose day equals the current group's latest day joins it with no
                        // further checks, whatever its size.
                        groups[i] = currentGroup;

                        // 当前group不足4个且不是今天时, 将当前media并入当前group
                    } else if (i > 0
                            && (i - currentGroup.groupHeaderIndex) < 4
                            && (!isToday(currentGroup.groupEndCreated))
                            && createdDay > 0) {
                        // A group with fewer than 4 items so far absorbs an item of another day
                        // unless the group's first day is today or the new day is a marker; its
                        // latest day moves to the new item.
                        groups[i] = currentGroup;
                        currentGroup.groupStartCreated = createdDay;
                    } else {
                        // Any other item opens a new group that begins on the next grid line after
                        // the previous group.
                        GroupInfo newGroup = new GroupInfo();

                        newGroup.groupEndCreated = createdDay;
                        newGroup.groupStartCreated = createdDay;
                        newGroup.groupHeaderIndex = i;

                        if (currentGroup == null) {
                            newGroup.groupId = 0;
                            newGroup.groupHeaderLine = 0;
                        } else {
                            // Item and line counts of a group are fixed only when the next group
                            // opens. Lines hold columns items each; for example, 9 items in 4
                            // columns give 3 lines.
                            currentGroup.groupItemNum = i - currentGroup.groupHeaderIndex;
                            currentGroup.groupLineNum = currentGroup.groupItemNum % columns
                                    == 0 ? currentGroup.groupItemNum / columns :
                                    currentGroup.groupItemNum / columns + 1;
                            // groupId counts groups from 0 in order, which the header offsets rely
                            // on.
                            newGroup.groupId = currentGroup.groupId + 1;
                            newGroup.groupHeaderLine = currentGroup.groupHeaderLine + currentGroup.groupLineNum;
                        }

                        groups[i] = newGroup;

                        groupList.add(newGroup);

                        currentGroup = newGroup;
                    }
                }

                // The list is known to be non-empty here, so the loop has opened at least one
                // group and this is not null.
                GroupInfo lastGroup = currentGroup;

                // The last group never sees a following group, so its counts are closed here from
                // the list size.
                lastGroup.groupItemNum = size - lastGroup.groupHeaderIndex;
                lastGroup.groupLineNum = lastGroup.groupItemNum % columns
                        == 0 ? lastGroup.groupItemNum / columns :
                        lastGroup.groupItemNum / columns + 1;

                // The number of groups, used for header space.
                groupCount = lastGroup.groupId + 1;
                totalLines = lastGroup.groupHeaderLine + lastGroup.groupLineNum;

            }
            Logger.d(tag, "leave initGroup");
        }

        /**
         * Gives each group a pixel offset: the previous group's offset plus its lines, their gaps
         * and one 40-pixel header.
         */
        private void computeGroupPositions() {
            if (!CollectionUtils.isEmpty(groupList)) {
                groupList.get(0).startPosition = 0;

                for (int i = 1; i < groupList.size(); i++) {
                    GroupInfo previousGroup = groupList.get(i - 1);
                    // E.g. slot height 100, gap 10 and a first group of 2 lines put the second
                    // group at 0+200+20+40 = 260.
                    int currentStart = previousGroup.startPosition + previousGroup.groupLineNum * slotHeight;
                    int lineNum = previousGroup.groupLineNum;

                    groupList.get(i).startPosition = currentStart + lineNum * slotGap + 40;
                }
            }
        }

        private boolean isToday(long day) {
            // This is the local day number since the epoch, the same unit as groupEndCreated.
            long now = System.currentTimeMillis();
            // getOffset here takes and returns milliseconds, so the day is found in milliseconds
            // rather than seconds as in initGroups.
            long todayDays = (now + TimeZone.getDefault().getOffset(now)) / (1000 * 60 * 60 * 24);
            return day == todayDays;
        }

        @Override
        public void onRangeChanged(int firstVisibleItem, int lastVisibleItem) {
            super.onRangeChanged(firstVisibleItem, lastVisibleItem);
        }

        @Override
        protected void updateVisibleRange() {
            // The scroll offset in pixels picks the group the top edge falls in.
            int position = scrollPosition;

            int visibleFrom;
            int visibleTo;
            GroupInfo currentGroup = null;

            if (!CollectionUtils.isEmpty(groupList)) {
                boolean found = false;
                int i;
                // The last group whose start offset is not below the scroll position holds the top
                // edge.
                for (i = groupList.size() - 1; i >= 0; i--) {
                    currentGroup = groupList.get(i);
                    if (position >= currentGroup.startPosition) {
                        found = true;
                        break;
                    }
                }

                if (found && currentGroup != null) {
                    // All headers up to this group are taken off before dividing by the line
                    // pitch; visibleTo adds the view height and rounds up, e.g. position 260,
                    // group 1, height 1000, pitch 110 gives from 1 and to (180+1000+109)/110 = 11.
                    visibleFrom = (position - 40 * (currentGroup.groupId + 1)) / (slotHeight + slotGap);

                    visibleTo = (position - 40 * (currentGroup.groupId + 1) + height + slotHeight + slotGap - 1)
                            / (slotHeight + slotGap);
                } else {
                    visibleFrom = 0;
                    visibleTo = 0;
                }
            } else {
                visibleFrom = 0;
                visibleTo = 0;
            }

            // Without groups the lines come from the scroll offset alone, with no header space
            // taken off.
            if (CollectionUtils.isEmpty(groupList) || currentGroup == null) {
                visibleFrom = position / (slotHeight + slotGap);
                visibleTo = (position + height + slotHeight + slotGap - 1) / (slotHeight + slotGap);
            }

            int start;
            if (groups != null && currentGroup != null) {
                int startIndex = currentGroup.groupHeaderIndex;
                // Line offsets are turned into item indexes at columns per line, counted from the
                // current group's first item and header line.
                start = Math.max(0, startIndex + (visibleFrom - currentGroup.groupHeaderLine) * columns);
            } else {
                start = Math.max(0, columns * visibleFrom);
            }

            int end;
            if (groups != null && currentGroup != null) {
                int startIndex = currentGroup.groupHeaderIndex;
                // The end index is capped at slotCount so the range never passes the last item.
                end = Math.min(slotCount, startIndex + (visibleTo - currentGroup.groupHeaderLine) * columns);
            } else {
                end = Math.min(slotCount, columns * visibleTo);
            }

            setRange(start, end);
        }

        @Override
        public void setScrollOffset(int offset) {
            super.setScrollOffset(offset);
        }

        @Override
        protected void setRange(int start, int end) {
            super.setRange(start, end);
        }

        @Override
        public int getFirstVisible() {
            return super.getFirstVisible();
        }

        @Override
        public int getLastVisible() {
            return super.getLastVisible();
        }

        public int findGroupAt(float fx, float fy) {
            int x = Math.round(fx);
            // Screen coordinates become content coordinates by adding the scroll offset and
            // removing the padding.
            int y = Math.round(fy) + scrollPosition;

            x = x - horizontalPadding.get();
            y = y - verticalPadding.get();

            if (!CollectionUtils.isEmpty(groupList)) {
                for (int i = groupList.size() - 1; i >= 0; i--) {
                    GroupInfo group = groupList.get(i);
                    if (y >= group.startPosition) {
                        // Only a touch inside the group's 40-pixel header band and in the right
                        // fifth of the view width counts, e.g. x of 800 or more in a 1000-pixel
                        // view; else the search stops with -1.
                        if (y > (group.startPosition + 40) ||
                                x < GroupGridView.this.getWidth() * 4 / 5) {
                            break;
                        } else {
                            return i;
                        }
                    }
                }
            }

            return -1;
        }

        @Override
        public int findItemAt(float fx, float fy) {

            int x = Math.round(fx);
            int y = Math.round(fy) + scrollPosition;

            x = x - horizontalPadding.get();
            y = y - verticalPadding.get();

            // Starts as the raw content y and loses the header space once the owning group is
            // known.
            int realY = y; // 去掉标题.

            GroupInfo group = null;

            if (!CollectionUtils.isEmpty(groupList)) {
                boolean found = false;
                for (int i = groupList.size() - 1; i >= 0; i--) {
                    group = groupList.get(i);
                    // The owning group is the last one whose header band ends at or above y, so a
                    // touch in a header band belongs to the group before it.
                    if (y >= (group.startPosition + 40)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    // Removes the header band of this group and of every earlier one, matching the
                    // offset used in getItemRect.
                    realY = y - (40 * (group.groupId + 1));
                } else {
                    group = null;
                }
            }

            // A touch left of the grid or inside the first header gives no item.
            if (x < 0 || realY < 0) {
                return -1;
            }
            int col = x / (slotWidth + slotGap);
            int row = realY / (slotHeight + slotGap);

            // A remainder past the slot size means the touch fell in a gap, e.g. slot 100 and gap
            // 10 make x 215 give 215%110 = 105, which is a gap.
            if (col >= columns
                    || x % (slotWidth + slotGap) >= slotWidth  // 保证点击落在格子内
                    || realY % (slotHeight + slotGap) >= slotHeight
                    || group == null) {
                return -1;
            }

            int index = -1;

            if (0 < groupList.size()) {

                // A cell past the end of a short last line of the group has no item.
                if ((row - group.groupHeaderLine) * columns + col >= group.groupItemNum) {
                    return -1;
                }


                index = group.groupHeaderIndex + (row - group.groupHeaderLine) * columns + col;
            }

            // The result is -1 whenever the computed index reaches slotCount.
            return index >= slotCount ? -1 : index;
        }

        @Override
        public int getTotalHeight() {
            return super.getTotalHeight();
        }

        @Override
        public boolean isDateVisible(long time) {
            return super.isDateVisible(time);
        }
    }

    /**
     * Describes one group; all fields are filled by initGroups and computeGroupPositions and read
     * by drawing and hit tests.
     */
    public static class GroupInfo {

        /**
         * Ordinal of the group from 0; it also counts the header bands above the group.
         */
        public int groupId;

        /**
         * Local day number since the epoch, or -1 or -2 as a marker. After merging, it is the day
         * of the last item added.
         */
        public long groupStartCreated;

        /**
         * Day of the group's first item, never changed by merging; isToday checks this value.
         */
        public long groupEndCreated;

        public int groupHeaderIndex;// Header的坐标(0...n)

        public int groupHeaderLine;// 在GridView的行坐标(0..n)

        /**
         * Grid lines the group uses, its item count divided by the columns and rounded up.
         */
        public int groupLineNum;

        /**
         * Number of items in the group, fixed once the next group opens or the list ends.
         */
        public int groupItemNum;

        public int startPosition; // 在GridView里的位置

        @Override
        public String toString() {
            return "GroupDetail{"
                    + "groupId=" + groupId
                    + ", groupStartCreated=" + groupStartCreated
                    + ", groupEndCreated=" + groupEndCreated
                    + ", groupHeaderIndex=" + groupHeaderIndex
                    + ", groupHeaderLine=" + groupHeaderLine
                    + ", groupLineNum=" + groupLineNum
                    + ", groupItemNum=" + groupItemNum
                    + ", startPosition=" + startPosition
                    +
            '}';
        }
    }
}
