/*
 * Shows word suggestions above a keyboard in up to three stacked rows, and lets the user drag a
 * small zone at the strip's top-right corner to change how many rows show. setup must run first,
 * because it supplies the listener and the sibling views whose heights resizeStrip rewrites.
 * setSuggestions clears the rows with rebuildRows and then has the nested SuggestionLayoutHelper
 * fill each visible row from pooled word views, mapping columns to suggestion indices through
 * static tables. The static rowCount and typefaces are shared by every instance and by the helper.
 * Taps and drags arrive through SuggestionTouchListener and onClick and end in listener callbacks.
 */
package com.fenlerel.inputmethod.latin.suggestions;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.inputmethod.keyboard.ViewLayoutUtils;
import com.fenlerel.inputmethod.latin.AutoCorrection;
import com.fenlerel.inputmethod.latin.DebugLog;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.ResourceUtils;
import com.fenlerel.inputmethod.latin.Settings;
import com.fenlerel.inputmethod.latin.SuggestionResults;
import com.fenlerel.inputmethod.latin.SuggestionUtils;
import com.fenlerel.inputmethod.latin.Utils;
import com.fenlerel.inputmethod.latin.SuggestedWord;

import java.util.ArrayList;

public final class SuggestionStripView extends RelativeLayout implements View.OnClickListener {
    private static String TAG = SuggestionStripView.class.getSimpleName();

    /**
     * When true, layoutSuggestions also places an info view with Utils.getSuggestionText output
     * over each filled word.
     */
    static final boolean showHints = DebugLog.DEBUG;

    /**
     * Static because the static helpers getTypefaceFor and measureTextWidth read them; every
     * constructed view reassigns both, so the most recent construction's loads are the ones in
     * use.
     */
    private static Typeface lightTypeface;
    private static Typeface mediumTypeface;

    /**
     * Pools inflated once in the constructor and reused on every layout; the helper holds these
     * same lists, so slot i in wordViews, dividerViews and infoViews all belong to suggestion
     * index i.
     */
    private final ArrayList wordViews;
    private final ArrayList infoViews;
    private final ArrayList dividerViews;
    /**
     * The three row containers, with ids 1, 2 and 3, in the order rebuildRows stacks them.
     */
    private final ArrayList rowGroups;

    // state
    private SuggestionResults suggestions;
    /**
     * Number of visible rows, clamped to 0..3 by setRowCount; being static, every instance and the
     * nested helper read the same value, and the helper picks its layout table and slot count from
     * it.
     */
    public static int rowCount = 2;
    int pendingRow = 0;

    private final SuggestionLayoutHelper layoutHelper;

    /**
     * Set by setup; taps, hint taps and snapped drags all call it without a null check, so setup
     * must come before any of them.
     */
    private SuggestionStripListener listener;

    // drag
    private int slideZoneWidth;
    /**
     * With slideZoneWidth this gives, in pixels, the rectangle at the strip's top-right corner
     * where a press starts a resize drag (35 by 23 dp).
     */
    private int slideZoneHeight;

    /**
     * Last DOWN or UP seen by any touch listener of this strip; MOVE events are handled only while
     * it is still DOWN.
     */
    private int status;

    /**
     * Row 0, which rebuildRows pins to the bottom; the add-to-dictionary hint is drawn here and
     * isShowingAddHint inspects its first child.
     */
    private ViewGroup firstRow;

    // parents, for finding sizes
    View rootView;
    /**
     * Looked up by setup from rootView; resizeStrip writes the heights of these, so they must be
     * set before the first resize.
     */
    View keyboardAndSuggestionsView;
    View keyPreviewBacking;
    View stripContainer;
    View keyboardView;
    View messageView;

    /**
     * setup takes this nested type, so an object that implements only the top-level listener
     * interface with the same three methods cannot be passed here.
     */
    public interface SuggestionStripListener {
        public void onAddToDictionary(String word);
        public void onSuggestionPicked(int index, String word);
        public void onRowCountChanged(int rowCount);
    }

    public SuggestionStripView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.suggestionStripViewStyle);
    }

    public SuggestionStripView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        wordViews = SuggestionUtils.newArrayList();
        infoViews = SuggestionUtils.newArrayList();
        dividerViews = SuggestionUtils.newArrayList();
        rowGroups = SuggestionUtils.newArrayList();

        // Starts as EMPTY rather than null so getSuggestions and tap handling always have an
        // object to query.
        suggestions = SuggestionResults.EMPTY;

        LayoutInflater inflater = LayoutInflater.from(context);

        // suggestion rows on strip
        ViewGroup viewGroup;
        // Ids start at 1 because rebuildRows passes the previous row's id to RelativeLayout.ABOVE,
        // where a subject of 0 would mean no rule rather than an anchor.
        int id = 1;
        for (int i = 0; i < 3; i++) {
            inflater.inflate(R.layout.suggestions_strip_row, this);
            // Every inflated row carries the same layout id; renaming it right after inflation
            // leaves the newest row as the only match, so the next pass finds that one and not an
            // older row.
            viewGroup = (ViewGroup) findViewById(R.id.suggestions_strip_row);
            viewGroup.setId(id++);
            if (i == 0)
                firstRow = viewGroup;
            rowGroups.add(viewGroup);
        }

        // for suggestion words
        TextView word;
        View divider;
        // Eighteen slots exceed the largest table, three rows of five with indices 0..14. Views
        // are inflated without a parent and gain layout params only when added to a row.
        for (int i = 0; i < 18; ++i) {
            word = (TextView) inflater.inflate(R.layout.suggestion_word, null);
            // The tag is the suggestion index that handleSuggestionTap maps back to a word.
            word.setTag(Integer.valueOf(i));
            word.setOnClickListener(this);
            wordViews.add(word);

            divider = inflater.inflate(R.layout.suggestion_divider, null);
            divider.setTag(Integer.valueOf(i));
            dividerViews.add(divider);

            infoViews.add((TextView) inflater.inflate(R.layout.suggestion_info, null));
        }

        lightTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
        mediumTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
        // Built after the pools are filled because its constructor measures the first word view
        // and the first divider.
        layoutHelper = new SuggestionLayoutHelper(context, attrs, defStyle, wordViews,
                dividerViews, infoViews);

        // For example, at 320 dpi the scale is 2, giving a 70 by 46 pixel zone.
        slideZoneWidth  = (int) dpToPx(35, context);
        slideZoneHeight = (int) dpToPx(23, context);
    }

    /**
     * Scales by densityDpi / 160; for example 35 dp at 480 dpi is 35 * 3 = 105 pixels.
     */
    public static float dpToPx(float dpValue, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dpValue * (metrics.densityDpi / 160f);
    }

    /**
     * Tracks raw screen coordinates of one gesture. A press in the slide zone that moves more than
     * touchSlop resizes the strip live on each MOVE and snaps to a whole row count on UP, while
     * movement of at most touchSlop on both axes counts as a tap.
     */
    public final class SuggestionTouchListener implements OnTouchListener {
        private final int touchSlop;

        private String actionTag;
        int downX, upX;
        int downY, upY, startY;
        int stripTop;

        int deltaX;
        int deltaY;

        private boolean dragged;
        private boolean inSlideZone;

        int slideZoneX;

        public SuggestionTouchListener(String t) {
            // A fixed 2-pixel threshold: up to 2 pixels of travel on each axis still counts as a
            // tap, and more than 2 vertically counts as a drag.
            touchSlop = 2;
            inSlideZone = false;
            actionTag = t;
        }

        /**
         * Converts a vertical drag into a strip height, where dragging up (negative delta) grows
         * the strip. With rowHeight 40 and rowCount 2, a delta of +30 gives 80 - 30 = 50, which
         * snaps to round(1.25) = 1 row; a delta of -50 gives 130, clamped to 120 for 3 rows. The
         * return value is always 0.
         */
        private int applyDragOffset(int deltaY, boolean linear) {
            int unitHeight = layoutHelper.rowHeight;

            int newHeight = unitHeight * rowCount - deltaY;
            if (newHeight > unitHeight * 3) {
                newHeight = unitHeight * 3;

            } else if (newHeight < 0) {
                newHeight = 0;
            }

            if (linear) {
                resizeStrip(newHeight);

            } else {
                // Rounds to the nearest whole row, so a drag only needs to pass half a row to
                // change the count.
                int newRowCount = (int) Math.round((double) newHeight / unitHeight);
                boolean rowChanged = rowCount != newRowCount;

                // Called even when the count is unchanged, so that the exact row height replaces
                // the free height left by the live preview; the listener hears only of real
                // changes.
                setRowCount(newRowCount);
                if (rowChanged) {
                    listener.onRowCountChanged(newRowCount);
                }
            }

            SuggestionStripView.this.requestLayout();
            return 0;
        }

        @Override
        public boolean onTouch(View v, MotionEvent evt) {
            boolean res = false;

            // Coordinates are raw screen positions and stripTop comes from getLocationOnScreen, so
            // both are compared in screen space. Only a press inside the slide zone returns true,
            // which keeps that DOWN from the touched view's own handling.
            if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                status = MotionEvent.ACTION_DOWN;

                // getWidth here is the strip's width, not the touched child's, so the zone is
                // always at the strip's right edge.
                slideZoneX = getWidth() - slideZoneWidth;
                downY = (int) evt.getRawY();  // this is absolute
                downX = (int) evt.getRawX();
                startY = downY;

                dragged = false;

                int point[] = new int[2];
                getLocationOnScreen(point);
                stripTop = point[1];

                if (isInSlideZone(downY, stripTop, downX, slideZoneX)) {
                    inSlideZone = true;
                    res = true;
                }

            } else if (evt.getAction() == MotionEvent.ACTION_UP) {
                status = MotionEvent.ACTION_UP;

                // this is absolute
                upY = (int) evt.getRawY();
                upX = (int) evt.getRawX();

                deltaY = upY - downY;
                deltaX = upX - downX;

                inSlideZone = false;

                // A drag snaps only if its final vertical travel exceeds touchSlop; a drag that
                // returns near its start keeps the preview height.
                if (dragged) {
                    dragged = false;

                    if (Math.abs(deltaY) > touchSlop) {
                        applyDragOffset(deltaY, false);
                    }
                }

                // Calls handleSuggestionTap directly, the same routine that onClick uses, when
                // travel stays within touchSlop on both axes.
                if (Math.abs(deltaX) <= touchSlop && Math.abs(deltaY) <= touchSlop) {
                    handleSuggestionTap(v);
                }

            } else if (evt.getAction() == MotionEvent.ACTION_MOVE
                    && status == MotionEvent.ACTION_DOWN) {
                // Deltas are measured from the DOWN point rather than the previous MOVE, so each
                // preview height is the starting height minus the total travel so far.
                upY = (int) evt.getRawY();
                upX = (int) evt.getRawX();
                deltaY = upY - downY;
                deltaX = upX - downX;

                if (inSlideZone && Math.abs(deltaY) > touchSlop) {
                    if (deltaY != 0) {
                        dragged = true;
                        applyDragOffset(deltaY, true);
                    }
                }
            }

            return res;
        }
    }

    /**
     * True when the press is above the zone's bottom edge and right of its left edge; for example,
     * with stripTop 1000 and a 46-pixel zone, y must be below 1046.
     */
    private boolean isInSlideZone(int absY, int stripTop, int absX, int slideZoneX) {
        return absY < stripTop + slideZoneHeight && absX > slideZoneX;
    }

    /**
     * Top of the visible display frame, in screen pixels, of the window holding keyPreviewBacking;
     * resizeStrip subtracts it from the screen height.
     */
    private int getWindowTop() {
        Rect r = new Rect();
        keyPreviewBacking.getWindowVisibleDisplayFrame(r);
        return r.top;
    }

    /**
     * Expects the view to already have layout params; setLayoutParams makes the new height take
     * effect.
     */
    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Each call returns a listener with its own drag state, while all of them share this strip's
     * status and rowCount.
     */
    public OnTouchListener createTouchListener(String actionTag) {
        return new SuggestionTouchListener(actionTag);
    }

    /**
     * The row count that showing the strip again restores.
     */
    private int shownRowCount = rowCount;

    /**
     * Hiding collapses the strip to zero rows as well as hiding the slider; showing it brings
     * back the rows it had.
     */
    public void setStripVisible(final boolean visible) {
        // Visibility is set before setRowCount because resizeStrip forces height 0 while the strip
        // is not VISIBLE; showing must make it visible first for the restored rows to get real
        // height. rootView comes from setup.
        setVisibility(visible ? VISIBLE : GONE);
        View slider = rootView.findViewById(R.id.suggestions_slider);
        slider.setVisibility(visible ? VISIBLE : GONE);
        // Only nonzero counts are saved, so hiding twice keeps the earlier count: with 2 rows,
        // hide saves 2 and sets 0, a second hide saves nothing, and show restores 2.
        if (!visible && rowCount > 0) {
            shownRowCount = rowCount;
        }
        setRowCount(visible ? shownRowCount : 0);
    }

    /**
     * Hint views add the full typed word stored by layoutAddHint, then clear the rows and report
     * the unchanged row count. Word views report their tagged index only when a suggestion exists
     * there; a tap on slot 4 with three suggestions is ignored. Because the helper picks each view
     * by its suggestion index, the tag always matches the word shown.
     */
    public void handleSuggestionTap(View view) {
        if (layoutHelper.isHintView(view)) {
            listener.onAddToDictionary(layoutHelper.getTypedWord().toString());
            rebuildRows();
            listener.onRowCountChanged(rowCount);

        } else {
            Object tag = view.getTag();
            if (tag instanceof Integer) {
                int index = (Integer) tag;
                if (index < suggestions.size()) {
                    String word = suggestions.getWord(index);
                    listener.onSuggestionPicked(index, word);
                }
            }
        }
    }

    /**
     * Registered on every pooled word view and on the three hint views.
     */
    @Override
    public void onClick(View view) {
        handleSuggestionTap(view);
    }

    /**
     * A null argument is ignored and the previous results stay. Rows are cleared before the new
     * results are laid out into rows 0 to rowCount - 1 at the strip's current width.
     */
    public void setSuggestions(SuggestionResults suggestions) {
        if (suggestions == null) {
            return;
        }

        rebuildRows();

        this.suggestions = suggestions;
        for (int i = 0; i < rowCount; i++) {
            layoutHelper.layoutSuggestions(this.suggestions, (ViewGroup) rowGroups.get(i),
                    this, getWidth(), i);
        }
    }

    /**
     * Must run before resizing, showing or hiding the strip, or handling taps, since all of these
     * use the listener or the views looked up here.
     */
    public void setup(SuggestionStripListener listener, View rootView) {
        this.listener = listener;
        this.rootView = rootView;

        this.keyboardAndSuggestionsView = rootView.findViewById(R.id.keyboard_and_suggestions);
        this.stripContainer = this;
        this.keyPreviewBacking = rootView.findViewById(R.id.key_preview_backing);
        this.keyboardView = rootView.findViewById(R.id.keyboard_view);
        this.messageView = rootView.findViewById(R.id.suggestions_message);
    }

    /**
     * Clears every row, then lays the hint into the bottom row alone.
     */
    public void showAddToDictionaryHint(CharSequence word, CharSequence hintText) {
        rebuildRows();
        layoutHelper.layoutAddHint(word, firstRow, getWidth(), hintText,
                new SuggestionTouchListener("addToDict"), this);
    }

    /**
     * Row height is recomputed first because the user's height factor may have changed. An
     * unchanged count only resizes, which settles a live drag preview. Otherwise the clamp runs
     * after the comparison, so asking for 5 while at 3 still clears the rows before setting 3. The
     * rebuilt rows are empty until setSuggestions fills them.
     */
    public void setRowCount(int count) {
        layoutHelper.updateRowHeight(getContext(), getResources());

        if (rowCount == count) {
            resizeStrip(rowCount * layoutHelper.rowHeight);

        } else {
            rowCount = Math.max(0, Math.min(count, 3));
            rebuildRows();
            resizeStrip(rowCount * layoutHelper.rowHeight);
        }
    }

    /**
     * Returns early while the keyboard view has no height yet. The backing view gets whatever
     * screen height is left: with a 1920-pixel screen, window top 72, strip 120, keyboard 800 and
     * no message, the backing is 928 and the keyboard-and-suggestions container is 920, together
     * filling the 1848 pixels below the window top.
     */
    public void resizeStrip(int newHeight) {
        int oldHeight = keyboardView.getHeight();

        if (oldHeight == 0) {
            return;
        }

        if (getVisibility() != View.VISIBLE)
            newHeight = 0;

        newHeight = Math.min(newHeight, 3 * layoutHelper.rowHeight);
        newHeight = Math.max(newHeight, 0);

        int msgViewHeight = 0;
        // A visible message view is given one row's height in both totals.
        if (messageView.getVisibility() == View.VISIBLE) {
            msgViewHeight = layoutHelper.rowHeight;
        }

        int backingHeight = getResources().getDisplayMetrics().heightPixels
                - getWindowTop() - newHeight - oldHeight - msgViewHeight;
        setViewHeight(keyPreviewBacking, backingHeight);

        setViewHeight(stripContainer, newHeight);

        setViewHeight(keyboardAndSuggestionsView, newHeight + oldHeight + msgViewHeight);
    }

    /**
     * layoutAddHint puts the typed-word view first in the bottom row, so checking that child is
     * enough.
     */
    public boolean isShowingAddHint() {
        return firstRow.getChildCount() > 0 && layoutHelper.isHintView(firstRow.getChildAt(0));
    }

    public boolean dismissAddHintIfShown() {
        if (isShowingAddHint()) {
            rebuildRows();
            return true;

        } else
            return false;
    }

    public SuggestionResults getSuggestions() {
        return suggestions;
    }

    /**
     * Replaces the static layoutTable, shared by every instance, and recenters the center column:
     * 5 columns give center 2, and 3 give 1. Nothing is laid out again until the next
     * setSuggestions.
     */
    public void setWordsPerRow(int wordsPerRow) {
        layoutHelper.wordsPerRow = wordsPerRow;
        layoutHelper.centerIndex = layoutHelper.wordsPerRow / 2;

        if (wordsPerRow == 3) {
            SuggestionLayoutHelper.layoutTable = 
                new int[][][] {SuggestionLayoutHelper.oneRowThreeLayout, 
                               SuggestionLayoutHelper.twoRowThreeLayout, 
                               SuggestionLayoutHelper.threeRowThreeLayout};

        } else if (wordsPerRow == 5) {
            SuggestionLayoutHelper.layoutTable =
                new int[][][] {SuggestionLayoutHelper.oneRowFiveLayout, 
                               SuggestionLayoutHelper.twoRowFiveLayout,
                               SuggestionLayoutHelper.threeRowFiveLayout};

        } else {
            Log.e(TAG, "Unknown Words-per-row settings!!");
        }
    }

    /**
     * Rows are stacked upward: row 0 is aligned to the bottom and each later row sits ABOVE the
     * previous row's id. Removing the strip's children also drops any info views placed on it.
     */
    public void rebuildRows() {
        this.removeAllViews();

        // Every row is emptied, including rows that will not be re-added, so pooled word views and
        // dividers lose their old parent; adding a view that still has a parent throws
        // IllegalStateException.
        for (ViewGroup g : (ArrayList<ViewGroup>) rowGroups) {
            g.removeAllViews();
        }

        ViewGroup g;
        int belowId = 0;

        for (int i = 0; i < rowCount; i++) {
            g = (ViewGroup) rowGroups.get(i);
            if (g != null) {
                g.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        layoutHelper.rowHeight);

                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                if (i > 0) {
                    params.addRule(RelativeLayout.ABOVE, belowId);
                    addView(g, params);

                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    addView(g, params);
                }

                belowId = g.getId();
            }
        }
    }

    /**
     * Owns the per-row layout work: it reads colors, alphas, style bits and weights from the
     * strip's styled attributes, maps each row and column to a suggestion index through
     * layoutTable, styles and fits each word into its share of the width, and builds the
     * add-to-dictionary hint row.
     */
    private static final class SuggestionLayoutHelper {
        private static final CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);
        private static final CharacterStyle underlineSpan = new UnderlineSpan();

        /**
         * Pixel height of one row, set by updateRowHeight; the outer view sizes rows and the strip
         * from it.
         */
        public int rowHeight;
        public int wordsPerRow;

        /**
         * Each cell is the suggestion index shown at that row and column: index 0 sits in the
         * center of the top row, 1 and 2 flank it, and later indices fill outer columns and higher
         * rows.
         */
        private static final int[][] oneRowFiveLayout = {{3, 1, 0, 2, 4}};
        private static final int[][] oneRowThreeLayout = {{1, 0, 2}};
        private static final int[][] twoRowFiveLayout = {{6, 1, 0, 2, 7}, {8, 4, 3, 5, 9}};
        private static final int[][] twoRowThreeLayout = {{1, 0, 2}, {4, 3, 5}};
        private static final int[][] threeRowFiveLayout = {{9, 1, 0, 2, 10}, {11, 4, 3, 5, 12}, {13, 7, 6, 8, 14}};
        private static final int[][] threeRowThreeLayout = {{1, 0, 2}, {4, 3, 5}, {7, 6, 8}};

        /**
         * Indexed by rowCount - 1 to get the table for the current row count; setWordsPerRow swaps
         * the whole set between three- and five-column tables.
         */
        private static int[][][] layoutTable = {oneRowFiveLayout, twoRowFiveLayout, threeRowFiveLayout};

        /**
         * Styled text per suggestion index, padded with nulls so every table cell has an entry.
         */
        private final ArrayList wordTexts = SuggestionUtils.newArrayList();
        private final ArrayList wordViews;
        private final ArrayList dividerViews;
        private final ArrayList infoViews;

        /**
         * Colors and alpha fractions are read by position from the SuggestionStripView styleable,
         * and each color's alpha is scaled by its matching fraction.
         */
        private final float dimAlpha;
        private final int wordStyle;
        private final int primaryColor;
        private final int typedColor;

        private final int suggestionColor;
        private final int defaultColor;

        /**
         * Share of the row width for the center column, 0.4 by default; with five columns the
         * other four get (1 - 0.4) / 4 = 0.15 each.
         */
        private final float firstWordWeight;

        public final int dividerWidth;

        private int centerIndex;

        /**
         * Dedicated views outside the pools, used only by the hint; isHintView recognizes them by
         * identity.
         */
        private final TextView typedWordView;
        private final TextView arrowView;
        private final TextView addHintView;

        public final int horizontalPadding;

        public SuggestionLayoutHelper(Context context, AttributeSet attrs, int defStyle,
                ArrayList wordViews,
                ArrayList dividerViews,
                ArrayList infoViews) {
            this.wordViews = wordViews;
            this.dividerViews = dividerViews;
            this.infoViews = infoViews;

            TextView word = (TextView) wordViews.get(0);
            View divider = (View) dividerViews.get(0);

            // Taken from the first word view and applied to every column, since all word views
            // come from the same layout.
            horizontalPadding = word.getCompoundPaddingLeft() + word.getCompoundPaddingRight();

            divider.measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dividerWidth = divider.getMeasuredWidth();
            updateRowHeight(context, word.getResources());

            final TypedArray defaultStyle = context.obtainStyledAttributes(attrs,
                    R.styleable.SuggestionStripView, defStyle, R.style.SuggestionStripViewStyle);

            // Bit flags read by getStyledWord: 1 bolds the auto-correction, 2 underlines it, 4
            // bolds the first word.
            wordStyle = defaultStyle.getInt(0, 0);

            float primaryAlpha = ResourceUtils.getFraction(defaultStyle, 5, 1f);
            float typedAlpha = ResourceUtils.getFraction(defaultStyle, 6, 1f);
            float theSuggestionAlpha = ResourceUtils.getFraction(defaultStyle, 7, 1f);
            float defaultAlpha = ResourceUtils.getFraction(defaultStyle, 8, 1f);

            dimAlpha = ResourceUtils.getFraction(defaultStyle, 9, 1f);

            int theDefaultColor = defaultStyle.getColor(4, 0);
            primaryColor = scaleColorAlpha(defaultStyle.getColor(1, 0), primaryAlpha);
            typedColor = scaleColorAlpha(defaultStyle.getColor(2, 0), typedAlpha);
            suggestionColor = scaleColorAlpha(defaultStyle.getColor(3, 0), theSuggestionAlpha);
            defaultColor = scaleColorAlpha(theDefaultColor, defaultAlpha);

            // # of suggestions
            wordsPerRow = defaultStyle.getInt(10, 3);

            firstWordWeight = ResourceUtils.getFraction(defaultStyle, 11, 0.4f);

            // Recycled only after every attribute has been read, since a recycled TypedArray must
            // not be used again.
            defaultStyle.recycle();
            centerIndex = wordsPerRow / 2;

            LayoutInflater inflater = LayoutInflater.from(context);
            typedWordView = (TextView) inflater.inflate(R.layout.suggestion_word, null);
            this.arrowView = (TextView) inflater.inflate(R.layout.hint_add_to_dictionary, null);
            this.addHintView = (TextView) inflater.inflate(R.layout.hint_add_to_dictionary, null);
        }

        /**
         * Splits the row width left after every word's padding and every divider by the column's
         * weight: with width 1080, padding 20, divider 2 and five columns, 1080 - 100 - 8 = 972
         * gives 388 for the center column and 145 for each other column.
         */
        private int computeWordWidth(int index, int totalWidth) {
            return (int)
                ((totalWidth - horizontalPadding * wordsPerRow - dividerWidth * (wordsPerRow - 1))
                    * getWeight(index));
        }

        /**
         * Resets the scale first so the width is measured unscaled; text 300 pixels wide in 240
         * returns 0.8, and text that fits returns 1. There is no lower bound.
         */
        private static float fitTextScale(CharSequence text, int widthToFill, TextPaint paint) {
            paint.setTextScaleX(1f);

            int textWidth = measureTextWidth(text, paint);

            if (textWidth > widthToFill) {
                return widthToFill / (float) textWidth;
            }

            return 1f;
        }

        /**
         * Only the alpha changes, truncated toward zero: alpha 255 with factor 0.5 becomes 127.
         */
        private static int scaleColorAlpha(int color, float factor) {
            int a = Color.alpha(color);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            a = (int) (a * factor);

            color = Color.argb(a, r, g, b);
            return color;
        }

        /**
         * When the auto-correction is suggestion 1, indices 0 and 1 are swapped so it takes the
         * center of the top row and the typed word moves beside it.
         */
        private int getLayoutIndex(int column, int row, SuggestionResults suggestions) {
            int index = layoutTable[rowCount - 1][row][column];
            if (suggestions.getAutoCorrectIndex() == 1) {
                if (index == 0) {
                    index = 1;

                } else if (index == 1) {
                    index = 0;
                }
            }

            return index;
        }

        /**
         * Only the center column of the top row can stand out, in priority order: suggestionColor
         * when auto-correcting, otherwise primaryColor for a valid typed word or a first entry
         * with nonzero flags. In debug builds a blocked auto-correction turns the center red;
         * otherwise obsolete results dim every index but 0 by dimAlpha.
         */
        private int getWordColor(int column,
                SuggestionResults suggestions,
                int layoutIndex,
                int row) {
            boolean isNotAutoCorrect = layoutIndex != 0;
            SuggestedWord word = layoutIndex < suggestions.size() ? suggestions.getInfo(layoutIndex) : null;

            int color = 0;
            if (column == centerIndex && suggestions.willAutoCorrect() && row == 0) {
                color = suggestionColor;

            } else if (column == centerIndex && suggestions.typedWordValid && row == 0) {
                color = primaryColor;

            } else if (column == centerIndex && row == 0 && word != null && word.flags != 0) {
                color = primaryColor;

            } else if (isNotAutoCorrect) {
                color = defaultColor;

            } else {
                color = defaultColor;
            }

            if (DebugLog.DEBUG && suggestions.size() > 1
                    && column == centerIndex
                    && AutoCorrection.shouldBlockAutoCorrection(suggestions.getWord(1).toString(), suggestions.getWord(0))) {
                color = Color.RED;

            } else if (suggestions.isObsoleteSuggestions && isNotAutoCorrect) {
                color = scaleColorAlpha(color, dimAlpha);
            }

            return color;
        }

        /**
         * Measures with the typeface the text will be drawn in, then restores the paint's own.
         * Each character's width is rounded after adding 0.5, so 10.2 counts as 11 and 10.0 as 11,
         * and empty or null text measures 0.
         */
        private static int measureTextWidth(CharSequence text, TextPaint paint) {
            int width = 0;
            if (!TextUtils.isEmpty(text)) {
                Typeface originType = paint.getTypeface();
                paint.setTypeface(getTypefaceFor(text));

                int len = text.length();
                float[] widths = new float[len];
                int count = paint.getTextWidths(text, 0, len, widths);

                for (int i = 0; i < count; i++) {
                    width += Math.round(widths[i] + 0.5f);
                }

                paint.setTypeface(originType);
            }

            return width;
        }

        /**
         * Gravity is set after addView because the child only gets the row's default LinearLayout
         * params once added; a parent of another type would make the cast throw.
         */
        private static void addCenteredView(ViewGroup parent, View child) {
            parent.addView(child);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.gravity = Gravity.CENTER;
        }

        /**
         * Punctuation mode skips the tables and style checks, showing up to five entries in
         * suggestion order at equal weight and row height, with a divider before each entry but
         * the first.
         */
        private void addSuggestionViews(SuggestionResults suggestions, ViewGroup parent) {
            int nMax = Math.min(suggestions.size(), 5);
            int i;

            for (i = 0; i < nMax; ++i) {
                if (i != 0) {
                    addCenteredView(parent, (View) dividerViews.get(i));
                }

                final TextView word = (TextView) wordViews.get(i);
                word.setEnabled(true);
                word.setTextColor(suggestionColor);
                word.setText(suggestions.getWord(i));

                // reset text scale before adding to a parent
                word.setTextScaleX(1.0f);
                word.setCompoundDrawables(null, null, null, null);

                parent.addView(word);
                setLayoutWeight(word, 1.0f, rowHeight);
            }
        }

        /**
         * Returns the plain word unless it is the auto-correction or index 0 is valid or flagged.
         * For example, wordStyle 3 bolds and underlines the auto-correction but leaves a valid
         * typed word plain, since bit 4 is clear. The bold span is what later makes getTypefaceFor
         * choose the medium face.
         */
        private CharSequence getStyledWord(SuggestionResults suggestions, int index) {
            CharSequence word = suggestions.getWord(index);

            boolean isAutoCorrect = index == suggestions.getAutoCorrectIndex();
            boolean isSufficientlyTypedWord = index == 0 && suggestions.typedWordValid;
            boolean shouldBeShown = index == 0 && suggestions.getInfo(index).flags != 0;

            if (isAutoCorrect || isSufficientlyTypedWord || shouldBeShown) {
                int length = word.length();
                Spannable spannable = new SpannableString(word);
                int wordStyle = this.wordStyle;

                // style bits: 1 bold auto-correction, 2 underlined auto-correction, 4 bold first word
                if ((isAutoCorrect && (wordStyle & 1) != 0)
                        || (isSufficientlyTypedWord && (wordStyle & 4) != 0)
                        || (shouldBeShown && (wordStyle & 4) != 0)) {
                    spannable.setSpan(boldSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                if (isAutoCorrect && (wordStyle & 2) != 0) {
                    spannable.setSpan(underlineSpan, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }

                word = spannable;
            }

            return word;
        }

        /**
         * Shrinks horizontally down to 70% of normal width; beyond that it ellipsizes in the
         * middle to widthToFill / 0.7 unscaled pixels and scales to 0.7. With a 200-pixel target,
         * text 250 wide scales to 0.8, while text 400 wide is cut to about 286 pixels and drawn
         * near 200. The chosen scale is left on the paint.
         */
        private static CharSequence ellipsizeToWidth(CharSequence text, int widthToFill, TextPaint paint) {
            if (text == null) {
                return null;
            }

            // Reset text scale to try
            paint.setTextScaleX(1.0f);

            int width = measureTextWidth(text, paint);

            if (width > widthToFill) {
                float ratio = widthToFill / (float) width;

                if (ratio >= 0.7f) {
                    paint.setTextScaleX(ratio);

                } else {
                    text = TextUtils.ellipsize(text, paint,
                            widthToFill / 0.7f, TextUtils.TruncateAt.MIDDLE);
                    paint.setTextScaleX(0.7f);
                }
            }

            return text;
        }

        /**
         * Has an effect only once the child has LinearLayout params, that is after it was added to
         * a row; width 0 lets the weight alone divide the row.
         */
        private static void setLayoutWeight(View child, float weight, int height) {
            ViewGroup.LayoutParams builtLayoutParams = child.getLayoutParams();

            if (builtLayoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) builtLayoutParams;
                params.weight = weight;
                params.width = 0;
                params.height = height;
            }
        }

        /**
         * Holds wordsPerRow * rowCount entries so that every table index resolves: five columns
         * and two rows with three suggestions give three styled words and seven nulls.
         */
        private void fillWordTexts(SuggestionResults suggestions, int wordsPerRow) {
            wordTexts.clear();

            int allSelectableViewCount = wordsPerRow * rowCount;

            int nToIterate = Math.min(suggestions.size(), allSelectableViewCount);
            int i;

            CharSequence styledWord;
            for (i = 0; i < nToIterate; ++i) {
                styledWord = getStyledWord(suggestions, i);
                wordTexts.add(styledWord);
            }

            for (; i < allSelectableViewCount; ++i) {
                wordTexts.add(null);
            }
        }

        private float getWeight(final int column) {
            return column == centerIndex
                ? firstWordWeight : (1f - firstWordWeight) / (wordsPerRow - 1);
        }

        /**
         * Only a SpannableString whose first StyleSpan is bold gets the medium face; plain strings
         * and other styles get the light face.
         */
        private static Typeface getTypefaceFor(CharSequence text) {
            Typeface typeface;
            if (!(text instanceof SpannableString)) {
                typeface = lightTypeface;

            } else {
                StyleSpan[] styles = ((SpannableString) text).getSpans(0,
                        text.length(), StyleSpan.class);

                if (styles.length == 0) {
                    typeface = lightTypeface;

                } else {
                    switch (styles[0].getStyle()) {
                    case Typeface.BOLD:
                        typeface = mediumTypeface;
                        break;

                    default:
                        typeface = lightTypeface;
                    }
                }
            }

            return typeface;
        }

        public boolean isHintView(View view) {
            return view == typedWordView || view == addHintView || view == arrowView;
        }

        /**
         * The integer division runs before the factor: a 100-pixel strip height gives 33, and a
         * factor of 1.5 then gives 49.
         */
        public void updateRowHeight(Context context, Resources res) {
            float factor = Settings.getSuggestionHeightFactor(context);
            rowHeight = (int) (res.getDimensionPixelSize(R.dimen.suggestions_strip_height) / 3 * factor);
        }

        /**
         * Rebuilds wordTexts for every row it lays out, then adds each column's divider and word
         * view, both picked by suggestion index rather than by column. The running width of added
         * views places each info view at the right edge of its word.
         */
        public void layoutSuggestions(SuggestionResults suggestions,
                ViewGroup strip, ViewGroup root, int totalWidth, int row) {
            if (suggestions.isPunctuationSuggestions) {
                // One run in the first row; the word views cannot join a second row as well.
                if (row == 0) {
                    addSuggestionViews(suggestions, strip);
                }
                return;
            }

            fillWordTexts(suggestions, wordsPerRow);

            int layoutIndex;
            int width = 0;

            for (int i = 0; i < wordsPerRow; ++i) {
                layoutIndex = getLayoutIndex(i, row, suggestions);

                if (i != 0) {
                    View divider = (View) dividerViews.get(layoutIndex);
                    addCenteredView(strip, divider);
                    width += divider.getMeasuredWidth();
                }

                CharSequence word = (CharSequence) wordTexts.get(layoutIndex);
                TextView view = (TextView) wordViews.get(layoutIndex);
                TextPaint paint = view.getPaint();
                Typeface wordTypeface = getTypefaceFor(word);
                paint.setTypeface(wordTypeface);
                // Empty slots are disabled, so they deliver no clicks.
                view.setEnabled(!TextUtils.isEmpty(word));
                view.setTextColor(getWordColor(i, suggestions, layoutIndex, row));

                CharSequence ellipsizedWord = ellipsizeToWidth(word,
                        computeWordWidth(i, totalWidth), paint);

                // The scale that ellipsizeToWidth left on this view's paint is read back and
                // applied again after setText, so the fitted scale takes effect through the view.
                float textScaleX = view.getTextScaleX();
                view.setText(ellipsizedWord);
                view.setTextScaleX(textScaleX);

                strip.addView(view);
                setLayoutWeight(view, getWeight(i), LayoutParams.MATCH_PARENT);

                width += view.getMeasuredWidth();

                // Info views go on the strip itself at fixed positions, so rebuildRows' removal of
                // the strip's children also clears them.
                if (showHints && layoutIndex < suggestions.size()) {
                    String hintText = Utils.getSuggestionText(suggestions, layoutIndex);

                    if (hintText != null) {
                        TextView infoView = (TextView) infoViews.get(layoutIndex);
                        infoView.setText(hintText);
                        root.addView(infoView);

                        infoView.measure(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        int textWidth = infoView.getMeasuredWidth();
                        ViewLayoutUtils.placeViewAt(infoView, width - textWidth, infoView.getMeasuredHeight(),
                                textWidth, infoView.getMeasuredHeight());
                    }
                }
            }
        }

        /**
         * Lays out the typed word at firstWordWeight, then a divider, the arrow and the hint text,
         * which takes the remaining weight. With width 1080, divider 2 and padding 20, the inner
         * width is 1038, the word gets 415 and the hint gets what is left after the arrow.
         */
        public void layoutAddHint(CharSequence typedWord, ViewGroup strip, int totalWidth, CharSequence hintText,
                OnTouchListener touchListener, OnClickListener clickListener) {
            int innerWidth = totalWidth;
            innerWidth -= dividerWidth;
            innerWidth -= horizontalPadding * 2;

            TextView word = typedWordView;
            word.setTextColor(typedColor);

            int wordViewWidth = (int) (firstWordWeight * innerWidth);
            int preWidth = wordViewWidth;

            CharSequence ellipsizedWord = ellipsizeToWidth(typedWord, preWidth, word.getPaint());
            float textScaleX = word.getTextScaleX();
            // The tag keeps the full word, so getTypedWord and the dictionary callback get it even
            // when the shown text is ellipsized.
            word.setTag(typedWord);
            word.setText(ellipsizedWord);
            word.setTextScaleX(textScaleX);

            strip.addView(word);
            setLayoutWeight(word, firstWordWeight, LayoutParams.MATCH_PARENT);

            View divider = (View) dividerViews.get(0);
            strip.addView(divider);

            TextView arrowView = this.arrowView;
            arrowView.setTextColor(suggestionColor);
            arrowView.setText("\u2190");
            strip.addView(arrowView);

            TextView addView = this.addHintView;
            addView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            addView.setTextColor(suggestionColor);

            preWidth = innerWidth - preWidth - arrowView.getWidth();
            float widthScale = fitTextScale(hintText, preWidth, addView.getPaint());

            addView.setText(hintText);
            addView.setTextScaleX(widthScale);

            strip.addView(addView);
            setLayoutWeight(addView, 1.0f - firstWordWeight, LayoutParams.MATCH_PARENT);

            // All three hint parts send clicks to the strip, which recognizes them through
            // isHintView.
            word.setOnClickListener(clickListener);
            arrowView.setOnClickListener(clickListener);
            addView.setOnClickListener(clickListener);
        }

        /**
         * Returns the word stored by the last layoutAddHint, or whatever tag the view had before
         * any hint was shown.
         */
        public CharSequence getTypedWord() {
            return (CharSequence) typedWordView.getTag();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
