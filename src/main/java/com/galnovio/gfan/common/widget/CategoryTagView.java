/*
 * Lays out tag labels as clickable text views that flow left to right and wrap into rows, with a
 * placeholder view shown when there are no tags. setTags or changeTags fill the children,
 * onMeasure computes one Location per child into mLocationList plus the total height, and onLayout
 * shifts rows for CENTER or RIGHT alignment and places each child at its stored rectangle. Clicks
 * on labels come back through this view's onClick and go to the TagViewListener with the label's
 * TagsInfo. Spacing constants are dp values converted with the session density.
 */
package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.common.vo.TagsInfo;

import java.util.ArrayList;
import java.util.List;

public class CategoryTagView extends ViewGroup
        implements View.OnClickListener {

    /**
     * Receives the clicked label and the TagsInfo stored on it, or null when the clicked view
     * carries no TagsInfo.
     */
    public interface TagViewListener {
        void onTagsViewClick(View view, TagsInfo info);
    }

    /**
     * Placement of each row within the view's width; LEFT keeps the positions from onMeasure, the
     * others shift whole rows during onLayout.
     */
    static enum Alignment {
        LEFT, CENTER, RIGHT
    }

    /**
     * Rectangle a child occupies in this view's coordinates, as later passed to layout(); setters
     * return this so a Location is built in one chained expression.
     */
    static class Location {

        private int endX;
        private int endY;
        private int startX;
        private int startY;

        private int getEndX() {
            return endX;
        }

        private int getEndY() {
            return endY;
        }

        private int getStartX() {
            return startX;
        }

        private int getStartY() {
            return startY;
        }

        private Location setEndX(int endX) {
            this.endX = endX;
            return this;
        }

        private Location setEndY(int endY) {
            this.endY = endY;
            return this;
        }

        private Location setStartX(int startX) {
            this.startX = startX;
            return this;
        }

        private Location setStartY(int startY) {
            this.startY = startY;
            return this;
        }

    }

    /**
     * Outer margins between the labels and this view's edges, in dp.
     */
    private final static int MARGIN_LEFT = 8;
    private final static int MARGIN_RIGHT = 8;
    private final static int MARGIN_TOP = 8;
    private final static int MARGIN_BOTTOM = 8;

    /**
     * Gaps between neighbouring labels, horizontal within a row and vertical between rows, in dp.
     */
    private final static int PADDING_LEFT_RIGHT = 10;
    private final static int PADDING_TOP_BOTTOM = 10;

    private static final int TEXT_PADDING_BOTTOM = 2;
    private static final int TEXT_PADDING_TOP = 2;
    private static final int TEXT_PADDING_LEFT = 10;
    private static final int TEXT_PADDING_RIGHT = 10;

    private static final int HEIGHT_LABEL = 2;

    /**
     * Text size in scaled pixels used for new labels; setTextSize updates it and the existing
     * labels.
     */
    private int mTextSize = 13;

    private Context mContext = null;

    private Session mSession = null;

    /**
     * One Location per child in child index order, rebuilt by each onMeasure and read by onLayout,
     * so its size must match getChildCount() when layout runs.
     */
    private List<Location> mLocationList = null;

    private Alignment mAlignment = Alignment.LEFT;

    private TextUtils.TruncateAt mEllipsize = TextUtils.TruncateAt.END;

    private Config mConfig;

    private TagViewListener mListener = null;

    private View mEmptyView = null;

    /**
     * True once a non-empty tag list has been added; while true, setTags ignores calls until
     * changeTags clears it.
     */
    private boolean mAlreadySetData = false;

    /**
     * Tracks whether mEmptyView is currently a child, so it is removed before tags are added and
     * not removed twice.
     */
    private boolean mIsExistEmptyView = false;

    public CategoryTagView(Context context) {
        super(context);
        init(context);
    }

    public CategoryTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CategoryTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shows the placeholder when the list is null or empty and reports whether it did; the caller
     * removes any earlier placeholder first, as addView rejects a view that already has a parent.
     */
    private boolean addEmptyViewIfNeed(List<TagsInfo> list) {
        boolean ifEmpty = false;
        if (list == null || list.size() == 0) {
            addView(mEmptyView);
            ifEmpty = true;

        }
        return ifEmpty;

    }

    /**
     * One label per TagsInfo in list order, so child index i matches list element i.
     */
    private void addTagView(List<TagsInfo> list) {
        for (TagsInfo tag : list) {
            addView(createTextView(tag.getTagName(), tag));
        }
    }

    /**
     * For CENTER or RIGHT, groups consecutive locations sharing the same endY into a row and
     * shifts each row with relocation against width r - l. The list needs at least one entry,
     * since the first row's level is read from index 0.
     */
    private void alignIfNeed(List<Location> list, int l, int r) {
        if (mAlignment != Alignment.LEFT) {
            int width = r - l;
            int level = list.get(0).getEndY();
            List<Location> temp = new ArrayList<Location>();
            for (Location location : list) {
                if (location.getEndY() == level) {
                    temp.add(location);
                } else {
                    level = location.getEndY();
                    relocation(temp, width);
                    temp.clear();
                    temp.add(location);
                }
            }

            // The last row never reaches the else branch above, so it is shifted here.
            if (temp.size() != 0) {
                relocation(temp, width);
                temp.clear();

            }

        }
    }

    /**
     * The TagsInfo is kept as the view tag so onClick can hand it back, and this view is the click
     * listener of each label it creates.
     */
    private TextView createTextView(CharSequence text, TagsInfo tag) {

        TextView newText = new TextView(mContext);
        LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dip(HEIGHT_LABEL));
        newText.setLayoutParams(params);
        newText.setBackgroundResource(R.drawable.selector_category_view);
        newText.setTextColor(getResources().getColorStateList(
                R.drawable.selector_category_text));
        newText.setClickable(true);
        newText.setTextSize(mTextSize);
        newText.setPadding(dip(TEXT_PADDING_LEFT), dip(TEXT_PADDING_TOP),
                dip(TEXT_PADDING_RIGHT), dip(TEXT_PADDING_BOTTOM));
        newText.setGravity(Gravity.CENTER_VERTICAL);

        newText.setText(text);
        newText.setTag(tag);
        newText.setOnClickListener(this);

        return newText;
    }

    /**
     * Handles a child too wide for a row even alone: when left margin plus its width passes
     * parentWidth, a TextView becomes one ellipsized line of width parentWidth minus both margins
     * and gets a Location spanning that inner width at currentY. With density 1, width 100 and a
     * child 95 wide, 8 + 95 = 103 > 100, so it spans x 8..92. Returns false and adds nothing when
     * the child fits.
     */
    private boolean emsIfNeed(int childWidth, int childHeight,int parentWidth, View child,int currentY, List<Location> mList) {
        boolean isEmsNeed = false;
        if (dip(MARGIN_LEFT) + childWidth > parentWidth) {
            isEmsNeed = true;
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                text.setEllipsize(mEllipsize);
                text.setSingleLine(true);
                text.setWidth(parentWidth - dip(MARGIN_LEFT) - dip(MARGIN_RIGHT));
                mList.add(new Location().setStartX(dip(MARGIN_LEFT))
                        .setStartY(currentY)
                        .setEndX(parentWidth - dip(MARGIN_RIGHT))
                        .setEndY(currentY + childHeight));
            } else {
                throw new RuntimeException("Unpredictable errors");
            }
        }

        return isEmsNeed;
    }

    /**
     * Shared by all constructors; the default placeholder is added at the end, so a new view shows
     * it until setTags gets a non-empty list.
     */
    private void init(Context context) {
        super.setBackgroundColor(getResources().getColor(R.color.tran));
        mConfig = new Config();
        mSession = Session.get(context);
        mContext = context;
        mLocationList = new ArrayList<Location>();

        if (getChildCount() != 0) {
            throw new IllegalArgumentException("Not allowed to add child in XML");
        }
        mEmptyView = createTextView("暂无标签",new TagsInfo().setTagName("暂无标签"));
        
        addView(mEmptyView);
        mIsExistEmptyView = true;

    }

    /**
     * Converts dp to pixels with the session density, truncating toward zero; at density 1.5, 8
     * becomes 12 and 10 becomes 15.
     */
    private int dip(int value) {
        return (int) (value * mSession.density);
    }

    /**
     * Moves every location of one row by the same offset, taking the row's right edge from its
     * last entry, which is rightmost because entries are added left to right. With width 100 and
     * last endX 88, CENTER shifts by 6 and RIGHT by 12.
     */
    private void relocation(List<Location> tempList, int wholeWidth) {
        int sizeOfOneLine = tempList.size();
        int maxEndX = tempList.get(sizeOfOneLine - 1).getEndX();
        int xOffset = 0;
        if (mAlignment == Alignment.CENTER) {
            xOffset = (wholeWidth - maxEndX) / 2;
        } else if (mAlignment == Alignment.RIGHT) {
            xOffset = wholeWidth - maxEndX;
        }

        for (int i = 0; i < sizeOfOneLine; i++) {
            Location location = tempList.get(i);
            location.setStartX(location.getStartX() + xOffset).setEndX(
                    location.getEndX() + xOffset);
        }
    }

    /**
     * Returns true whenever there is at least one child, even if none is a TextView.
     */
    private boolean resetTextSizeIfNeed(int size) {
        boolean isChanged = false;
        int childCounts = getChildCount();
        if (childCounts != 0) {
            for (int i = 0; i < childCounts; i++) {
                View child = getChildAt(i);
                if (child instanceof TextView) {
                    TextView tagView = (TextView) child;
                    tagView.setTextSize(size);
                }
            }
            isChanged = true;
        }
        return isChanged;
    }

    private void setup(View child, int l, int t, int r, int b) {
        child.layout(l, t, r, b);
    }

    /**
     * Drops every child, placeholder included, and clears the set-once flag so setTags accepts the
     * new list.
     */
    public void changeTags(List<TagsInfo> list) {
        removeAllViews();
        mAlreadySetData = false;
        setTags(list);
    }

    public Alignment getmAlignment() {
        return mAlignment;
    }

    public TextUtils.TruncateAt getmEllipsize() {
        return mEllipsize;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof TagsInfo) {
                mListener.onTagsViewClick(v, (TagsInfo) tag);
            } else {
                mListener.onTagsViewClick(v, null);
            }

        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCounts = getChildCount();
        alignIfNeed(mLocationList, l, r);
        for (int i = 0; i < childCounts; i++) {
            View child = getChildAt(i);
            Location location = mLocationList.get(i);
            setup(child, location.getStartX(), location.getStartY(), location
                    .getEndX(), location.getEndY());
        }
    }

    /**
     * Places children left to right at their natural size, wrapping when a child plus the right
     * margin would pass the parent width. With density 1, width 100 and children 40, 40, 30 wide:
     * the first sits at x 8..48, the second would end at 106 so it drops one row height plus 10
     * lower at x 8..48, and the third fits beside it at 58..88.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mLocationList.clear();
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int currentStartX = dip(MARGIN_LEFT);
        int currentEndX = 0;
        int currentStartY = dip(MARGIN_TOP);
        int currentEndY = 0;
        int possibleMaxY = 0;
        int childCounts = getChildCount();

        for (int i = 0; i < childCounts; i++) {
            View child = getChildAt(i);
            // A spec of 0 is UNSPECIFIED in both directions, so labels are not limited by this
            // view's width here; too-wide ones are narrowed in emsIfNeed.
            child.measure(0, 0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if ((currentStartX + childWidth + dip(MARGIN_RIGHT)) > parentWidth) {
                // A label wider than the view starts on a fresh row when the current row is in use.
                int emsStartY = currentStartX > dip(MARGIN_LEFT)
                        ? currentStartY + childHeight + dip(PADDING_TOP_BOTTOM) : currentStartY;
                boolean isEmsNeed = emsIfNeed(childWidth, childHeight,
                        parentWidth, child, emsStartY, mLocationList);
                // The too-wide child already has its Location, so normal placement is skipped and
                // the next child starts on a fresh row below it.
                if (isEmsNeed) {
                    if (i == childCounts - 1) {
                        possibleMaxY = emsStartY + childHeight + dip(MARGIN_BOTTOM);
                    }
                    currentStartX = dip(MARGIN_LEFT);
                    currentStartY = emsStartY + childHeight + dip(PADDING_TOP_BOTTOM);
                    continue;
                } else {
                    // Ordinary wrap: the child moves to the left margin of the next row.
                    currentStartX = dip(MARGIN_LEFT);
                    currentStartY += childHeight;
                    currentStartY += dip(PADDING_TOP_BOTTOM);
                }

            }
            currentEndX = currentStartX + childWidth;
            currentEndY = currentStartY + childHeight;
            mLocationList.add(new Location().setStartX(currentStartX)
                    .setStartY(currentStartY).setEndX(currentEndX).setEndY(
                            currentEndY));
            currentStartX += childWidth + dip(PADDING_LEFT_RIGHT);
            // Height comes from the last child's row plus the bottom margin; with no children it
            // stays 0.
            if (i == childCounts - 1) {
                possibleMaxY = currentStartY + childHeight + dip(MARGIN_BOTTOM);
            }
        }

        setMeasuredDimension(parentWidth, possibleMaxY);
    }

    /**
     * An already shown placeholder is removed, but the new view is only added by a later setTags
     * call with an empty list.
     */
    public void setEmptyView(View mEmptyView) {
        if (mIsExistEmptyView) {
            removeView(this.mEmptyView);
            mIsExistEmptyView = false;
        }
        this.mEmptyView = mEmptyView;
    }

    /**
     * Clicks are handled per label, so registering a listener on this view itself throws;
     * setTagsViewOnClickListener takes its place.
     */
    @Override
    public final void setOnClickListener(OnClickListener l) {
        throw new RuntimeException("This method is not allowed! please use setTagViewListener(TagViewListener l)");
    }

    /**
     * Fills the view once: returns false and does nothing when tags are already set; otherwise
     * removes the placeholder and either shows it again for a null or empty list, returning false
     * and leaving setTags open, or adds one label per tag and returns true.
     */
    public boolean setTags(List<TagsInfo> mList) {
        boolean isSet = false;
        if (!mAlreadySetData) {
            if (mIsExistEmptyView) {
                removeView(mEmptyView);
                mIsExistEmptyView = false;
            }
            if (addEmptyViewIfNeed(mList)) {
                mAlreadySetData = false;
                mIsExistEmptyView = true;
            } else {
                mAlreadySetData = true;
                addTagView(mList);
                isSet = true;
            }
        }
        return isSet;
    }

    public void setTagsViewOnClickListener(TagViewListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns false when the size is unchanged; otherwise stores it for later labels and returns
     * true only if there were children to update.
     */
    public boolean setTextSize(int size) {
        boolean isChanged = false;
        if (size == mTextSize) {
            isChanged = false;
        } else {
            mTextSize = size;
            isChanged = resetTextSizeIfNeed(size);
        }
        return isChanged;
    }

    public void setmAlignment(Alignment mAlignment) {
        this.mAlignment = mAlignment;
    }

    public void setmEllipsize(TextUtils.TruncateAt mEllipsize) {
        this.mEllipsize = mEllipsize;
    }

    class Config {
        public int margin_left = 0;
        public int margin_right = 0;
        public int margin_bottom = 0;
        public int margin_top = 0;
        public int padding_left_right = 0;
        public int padding_top_bottom = 0;
        public int item_padding_left = 0;
        public int item_padding_right = 0;
        public int item_padding_top = 0;
        public int item_padding_bottom = 0;
        public int item_height = 0;
        public int item_width = 0;

    }

}
