/*
 * A form row view that inflates one fixed layout, finds its child views and shows a subset of them
 * according to an ItemStyle. The two-argument and three-argument constructors read XML attributes
 * (title, style, divider, header and footer flags) into fields before initView inflates the layout
 * and applies them, so setCustomAttributes must run first. setDetailItem resets the row through
 * initItemView and then applies style, value, button image, click listener, arrow and hint from a
 * CommonItem, each step able to override what the previous ones set. Value and hint setters go to
 * the input field in EDIT style and to the text view otherwise, and in EDIT style a single
 * forwarding TextWatcher copies typed text into the current CommonItem before passing it to the
 * caller's watcher.
 */
package com.talvifen.library.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.domain.CommonItem;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示下列几种样式（默认、下拉、输入、数字加减选择）
 * <p>
 * 默认: 默认有一个标题、可选显示文字内容
 * <p>
 * 下拉 SELECT: 显示一个标题、可下拉文字内容<br/>
 * 输入 EDIT: 显示一个标题、可输入文字内容<br/>
 * 选项 SELECT_SINGLE: 显示为list选项<br/>
 * 多项 ITEMS_GRID: 选项显示为网格布局<br/>
 * 数字变更 NUMBER: 显示一个计数器、其它无<br/>
 * 设置按钮 BUTTON : 显示一个可编辑的按钮
 */
public class CommonItemView extends LinearLayout {
    /**
     * 展示样式
     */
    public static enum ItemStyle {
        DEFAULT,// 默认,显示一个标题，一个右边可选文字内容
        BOOL,// 布尔,左边显示标题、右边显示开关图片
        BUTTON,// 设置按钮, 显示为一个按钮
        SELECT,// 下拉,显示一个标题、可下拉文字内容
        EDIT,// 输入,显示一个标题、可输入文字内容
        SELECT_SINGLE,// 选项,显示为list选项
        NUMBER,// 数字变更,显示一个计数器、其它无
        ITEMS_GRID,// 多项,选项显示为网格布局
    }

    private Context mContext;

    private LayoutInflater mInflater;
    private OnSelectListener mOnSelectListener;
    private OnItemSelectListener mOnItemSelectListener;

    /**
     * Item last given to setDetailItem. The forwarding watcher on mValueEdit writes typed text
     * into whichever item is stored here at the time of the edit.
     */
    private CommonItem mDetailItem;

    /**
     * Filled only from the XML title attribute and shown once by initView. It may become null when
     * the attribute is absent.
     */
    private String mTitle = "";
    /**
     * Current style, decided by the last setItemStyle call. setValue, getValue and setHint read it
     * at call time to choose between mValueEdit and mValueText.
     */
    private ItemStyle mStyle = ItemStyle.DEFAULT;

    private View mRootView;
    View mFooterView;
    View mHeaderView;
    View mDividerView;
    TextView mTitleText;

    /**
     * Single caller-supplied watcher. addTextChangedListener replaces it rather than adding a
     * second one.
     */
    private TextWatcher mTextWatcher;
    /**
     * Guards against registering the forwarding watcher on mValueEdit more than once, since
     * setItemStyle may be called many times in EDIT style.
     */
    private boolean isEditWatcherAdded = false;

    TextView mValueText;
    EditText mValueEdit;

    LinearLayout mMediaLinearLayout;
    HorizontalScrollView mMediaParentView;

    NumberVariateView mNumberView;

    ImageView mArrowView;
    ImageView mImageView;
    TextView mBtnRight;
    TextView mBtnTextRight;
    LinearLayout viewRight;

    ViewGroup mContentView;

    /**
     * These three flags are set from XML in setCustomAttributes and read only by initView. Without
     * attributes the initializers apply: divider on, header and footer off.
     */
    private boolean isDividerVisible = true;
    private boolean isHearderVisible = false;
    private boolean isFooterVisible = false;
    // 默认：截止日期是否可选择过去的日期
    private boolean mIsDeadlineCanSelect = true;

    private List<RadioButton> mSelectSingleItemViews = new ArrayList<>();

    /**
     * Pixel value from ViewUtil.dp2px for 20, used as the header top margin and the footer bottom
     * margin when those are enabled.
     */
    private int mItemMargin;

    private String groupId;

    public void setOnItemSelectListener(
            OnItemSelectListener onItemSelectListener) {
        this.mOnItemSelectListener = onItemSelectListener;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.mOnSelectListener = onSelectListener;
    }

    public CommonItemView(Context context) {
        super(context);
        // No AttributeSet here, so the field defaults apply: DEFAULT style, an empty title, and
        // hidden header and footer.
        this.mContext = context;

        initView(mContext);
    }

    public CommonItemView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        setCustomAttributes(attrs);

        initView(mContext);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CommonItemView(final Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        setCustomAttributes(attrs);

        initView(mContext);
    }

    /**
     * 设置数据项
     *
     * @param detailItem 组件所需数据项
     */
    public void setDetailItem(CommonItem detailItem) {
        // Stored before anything else so the forwarding watcher already points at this item when
        // setEditValue below triggers it. A null detailItem fails at the getItemStyle call.
        this.mDetailItem = detailItem;

        // 必须先全部初始化后，按要求赋值
        initItemView();

        // If the item's style is null, setItemStyle is skipped and the row keeps the DEFAULT style
        // from initItemView, so the value goes to mValueText.
        ItemStyle itemStyle = detailItem.getItemStyle();
        setTitle(detailItem.getTitle());

        if (detailItem.getItemStyle() != null) {
            setItemStyle(detailItem.getItemStyle());
        }

        // A null or empty value is skipped, so the text view keeps the empty string set by
        // initItemView. The input field is emptied instead, as it may hold an earlier item's text.
        if (!StringUtil.isStringNullOrEmpty(detailItem.getValue())) {
            if (itemStyle == ItemStyle.EDIT) {
                setEditValue(detailItem.getValue());
            } else {
                setTextValue(detailItem.getValue());
            }
        } else if (itemStyle == ItemStyle.EDIT) {
            setEditValue("");
        }

        // A drawableId of -1 leaves the image as the style set it. Any other id calls
        // setButtonView, which hides the image when the item's listener is null and replaces the
        // switch toggle listener in BOOL style.
        if (detailItem.getDrawableId() != -1) {
            setButtonView(detailItem.getDrawableId(), detailItem.getImageClickListener());
        }

        // Always called, so an item without a click listener clears the listener left by the
        // previous item.
        setViewClickListener(detailItem.getViewClickListener());

        // Only turns the arrow on. A false flag keeps whatever setItemStyle chose, which is
        // visible only for SELECT.
        if (detailItem.isArrowViewVisible()) {
            setIsArrowViewVisible(true);
        }

        // Applied after setItemStyle so it replaces the default options hint of SELECT. Like
        // setHint, it goes to the input field in EDIT style and to mValueText otherwise.
        if (!StringUtil.isStringNullOrEmpty(detailItem.getHint())) {
            setHint(detailItem.getHint());
        }
    }

    /**
     * 初始化控件
     */
    public void initItemView() {
        // Resets title and text value. mValueEdit, hints, colors and the right buttons' texts and
        // listeners are untouched; the DEFAULT style only hides those buttons.
        setTitleAndValue("", "");
        setViewClickListener(null);
        setItemStyle(ItemStyle.DEFAULT);
    }

    /**
     * 设置控件展示样式
     *
     * @param style 展示样式
     */
    public void setItemStyle(ItemStyle style) {
        mStyle = style;

        // The cast requires mContentView's parent to be a LinearLayout. Its height is changed
        // below and written back at the end of the method.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView
                .getLayoutParams();

        // Every branch sets the visibility of all of the right-side views, so switching styles
        // never leaves a view from the previous style showing. The media scroll view and
        // mBtnTextRight are hidden in every branch.
        if (mStyle == ItemStyle.SELECT) {
            setIsArrowViewVisible(true);
            mValueText.setVisibility(View.VISIBLE);
            mValueText.setSingleLine(false);
            // Puts the options hint on mValueText. setHint or setDetailItem must run after this
            // call to replace it.
            mValueText.setHint(R.string.ebei_options);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            // SELECT, EDIT, BOOL and NUMBER use the fixed common row height. BUTTON,
            // SELECT_SINGLE, ITEMS_GRID and DEFAULT wrap their content.
            lp.height = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ebei_item_common_height);
        } else if (mStyle == ItemStyle.EDIT) {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.GONE);
            mValueEdit.setVisibility(View.VISIBLE);
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            lp.height = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ebei_item_common_height);
            // Makes the input field editable and focusable again in case an earlier style or
            // caller changed that, and removes any click listener on it.
            mValueEdit.setBackgroundResource(R.color.ebei_transparent);
            mValueEdit.setClickable(true);
            mValueEdit.setEnabled(true);
            mValueEdit.setFocusable(true);
            mValueEdit.setFocusableInTouchMode(true);
            mValueEdit.setOnClickListener(null);
        } else if (mStyle == ItemStyle.BOOL) {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.GONE);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            lp.height = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ebei_item_common_height);
            // Toggles the switch using the drawable id kept as the image's tag. A closed tag turns
            // it open and reports true; any other tag, including none, turns it closed and reports
            // false. Without an mOnSelectListener the click changes nothing.
            mImageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    int imageId = 0;
                    if (v.getTag() != null) {
                        // The tag holds an Integer resource id, so toString followed by parseInt
                        // gives back the same id.
                        imageId = StringUtil.parseInt(v.getTag().toString());
                    }
                    if (imageId == R.drawable.ebei_switch_close) {
                        if (mOnSelectListener != null) {
                            mImageView.setImageResource(R.drawable.ebei_switch_open);
                            mImageView.setTag(R.drawable.ebei_switch_open);
                            mOnSelectListener.onSelect(true);
                        }
                    } else {
                        if (mOnSelectListener != null) {
                            mImageView.setImageResource(R.drawable.ebei_switch_close);
                            mImageView.setTag(R.drawable.ebei_switch_close);
                            mOnSelectListener.onSelect(false);
                        }
                    }
                }
            });
            // Each call to setItemStyle with BOOL resets the switch to closed, whatever state it
            // showed before.
            mImageView.setImageResource(R.drawable.ebei_switch_close);
            mImageView.setTag(R.drawable.ebei_switch_close);
        } else if (mStyle == ItemStyle.BUTTON) {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.GONE);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.VISIBLE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            lp.height = LayoutParams.WRAP_CONTENT;
        } else if (mStyle == ItemStyle.SELECT_SINGLE) {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.GONE);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            lp.height = LayoutParams.WRAP_CONTENT;
        } else if (mStyle == ItemStyle.NUMBER) {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.GONE);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.VISIBLE);
            lp.height = mContext.getResources().getDimensionPixelOffset(
                    R.dimen.ebei_item_common_height);
        } else if (mStyle == ItemStyle.ITEMS_GRID) {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.GONE);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            lp.height = LayoutParams.WRAP_CONTENT;
        } else {
            setIsArrowViewVisible(false);
            mValueText.setVisibility(View.VISIBLE);
            mValueText.setSingleLine(false);
            mValueEdit.setVisibility(View.GONE);
            mImageView.setOnClickListener(null);
            mImageView.setVisibility(View.GONE);
            mBtnRight.setVisibility(View.GONE);
            mBtnTextRight.setVisibility(View.GONE);
            mMediaParentView.setVisibility(View.GONE);
            mNumberView.setVisibility(View.GONE);
            lp.height = LayoutParams.WRAP_CONTENT;
        }
        mContentView.setLayoutParams(lp);

        // mValueEdit is visible only in EDIT style, so the forwarding watcher is registered only
        // then, and only once: it forwards to whatever mDetailItem and mTextWatcher are current.
        if (mValueEdit.getVisibility() == View.VISIBLE && !isEditWatcherAdded) {
            isEditWatcherAdded = true;
            mValueEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    if (mTextWatcher != null) {
                        mTextWatcher.onTextChanged(s, start, before, count);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    if (mTextWatcher != null) {
                        mTextWatcher.beforeTextChanged(s, start, count, after);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs for programmatic setText as well as typing, so setDetailItem's
                    // setEditValue writes the field's text back into the same item and also
                    // reaches mTextWatcher.
                    if (mDetailItem != null) {
                        mDetailItem.setValue(s.toString());
                    }
                    if (mTextWatcher != null) {
                        mTextWatcher.afterTextChanged(s);
                    }
                }
            });
        }
    }

    /**
     * 设置header view是否可见(有间隔)
     *
     * @param isVisible header view是否显示
     */
    public void setIsHeaderViewVisible(boolean isVisible) {
        // Uses the default top margin of mItemMargin rather than zero.
        setIsHeaderViewVisible(isVisible, false);
    }

    /**
     * 设置header view是否可见(有间隔)
     *
     * @param isVisible    header view是否显示
     * @param isTopMarginZero 是否与顶部间隔0值,默认false即有一个item默认间隔
     */
    public void setIsHeaderViewVisible(boolean isVisible, boolean isTopMarginZero) {
        // The margin is applied even when the header is hidden, so it takes effect the next time
        // the header is shown.
        mHeaderView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        int linearTopMargin = mItemMargin;
        if (isTopMarginZero) {
            linearTopMargin = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
        lp.setMargins(0, linearTopMargin, 0, 0);
        mHeaderView.setLayoutParams(lp);
    }

    /**
     * 设置footer view是否可见
     *
     * @param isVisible footer view是否显示
     */
    public void setIsFooterViewVisible(boolean isVisible) {
        setIsFooterViewVisible(isVisible, false);
    }

    /**
     * 设置footer view是否可见
     *
     * @param isVisible footer view是否显示
     * @param isLast    是否为最后一项,为true时底部有一个item默认间隔,否则间隔0值
     */
    public void setIsFooterViewVisible(boolean isVisible, boolean isLast) {
        mFooterView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The bottom margin is mItemMargin only for the last item; for example, a visible footer
        // with isLast false gets a bottom margin of 0.
        int linearBottomMargin = mItemMargin;
        if (!isLast) {
            linearBottomMargin = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterView.getLayoutParams();
        lp.setMargins(0, 0, 0, linearBottomMargin);
        mFooterView.setLayoutParams(lp);
        // A visible footer and a visible divider exclude each other.
        // setIsDividerViewVisible(false) does not call back here, so there is no loop.
        if (isVisible) {
            setIsDividerViewVisible(false);
        }
    }

    /**
     * 设置Divider View是否可见
     *
     * @param isVisible divider view是否显示
     */
    public void setIsDividerViewVisible(boolean isVisible) {
        mDividerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Hiding the footer goes through the one-argument overload, which also resets its bottom
        // margin to 0. Passing false there does not call back into this method.
        if (isVisible) {
            setIsFooterViewVisible(false);
        }
    }

    /**
     * 设置控件描述文字
     *
     * @param title 控件描述内容
     */
    public void setTitle(String title) {
        // Only the text changes. The title width fixed in initView stays the same.
        mTitleText.setText(title);
    }

    /**
     * 设置控件描述文字
     *
     * @param titleId 控件描述内容资源ID
     */
    public void setTitle(int titleId) {
        mTitleText.setText(titleId);
    }

    /**
     * 获得控件描述文字
     */
    public String getTitle() {
        return mTitleText.getText().toString();
    }

    /**
     * 设置控件描述文字内容的颜色
     *
     * @param color 文字内容的颜色
     */
    public void setTitleColor(int color) {
        mTitleText.setTextColor(color);
    }

    /**
     * 设置标题最小宽度
     *
     * @param width 最小宽度，单位像素
     */
    public void setTitleMinWidth(int width) {
        // Replaces only the minimum width. initView also set the maximum width to a quarter of the
        // screen, so a larger value here is still capped by that.
        mTitleText.setMinWidth(width);
    }

    /**
     * 设置控件值（文字、默认）
     *
     * @param valueId 控件内容资源ID
     */
    private void setTextValue(int valueId) {
        mValueText.setText(valueId);
    }

    /**
     * 设置控件值（文字、默认）
     *
     * @param value 控件内容
     */
    private void setTextValue(String value) {
        // Writes to mValueText whatever the current style, unlike the public setValue.
        mValueText.setText(StringUtil.getDefaultString(value));
    }

    /**
     * 设置控件值文字颜色（文字、默认）
     *
     * @param color 文字颜色
     */
    public void setTextColor(int color) {
        mValueText.setTextColor(color);
    }

    /**
     * 获得控件值（文字、默认）
     *
     * @return 控件内容
     */
    private String getTextValue() {
        return mValueText.getText().toString();
    }

    /**
     * 设置输入框值内容（输入）
     *
     * @param valueId 控件内容
     */
    private void setEditValue(int valueId) {
        mValueEdit.setText(valueId);
    }

    /**
     * 设置输入框值内容（输入）
     *
     * @param value 控件内容
     */
    private void setEditValue(String value) {
        // Setting text fires the forwarding watcher if it has been registered, which updates
        // mDetailItem.
        mValueEdit.setText(StringUtil.getDefaultString(value));
    }

    /**
     * 设置输入框背景色（输入）
     */
    public void setEditBackgroundResource(int resid) {
        mValueEdit.setBackgroundResource(resid);
    }

    /**
     * 获得输入框值内容（输入）
     *
     * @return 控件内容
     */
    private String getEditValue() {
        return mValueEdit.getText().toString();
    }

    /**
     * 设置输入框值内容字体颜色（输入）
     *
     * @param color 字体颜色
     */
    public void setEditColor(int color) {
        mValueEdit.setTextColor(color);
    }

    /**
     * 设置文字内容（文字、默认）是否为单行显示
     *
     * @param singleLine 单行显示
     */
    public void setTextSingleLine(boolean singleLine) {
        mValueText.setSingleLine(singleLine);
    }

    /**
     * 设置控件描述值和控件值（文字、输入）
     *
     * @param title 控件描述内容
     * @param value 控件内容
     */
    public void setTitleAndValue(String title, String value) {
        setTitle(title);
        setTextValue(value);
    }

    /**
     * 设置控件值（文字、输入）为数字类型
     */
    public void setEditForNumber() {
        // setInputType replaces the whole input type, so these setters and setEditInput override
        // one another and the last call wins.
        mValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * 设置控件值（文字、输入）为十进制数字类型
     */
    public void setEditForNumberDecimal() {
        mValueEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * 设置控件值（文字、输入）为电话类型
     */
    public void setEditForTelephoneType() {
        mValueEdit.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /**
     * 设置控件值（文字、输入）为密码类型
     */
    public void setEditForPasswordType() {
        // Only the transformation method changes, so the input type set by the other setters is
        // kept.
        mValueEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * 设置控件值（文字、输入）为Input类型
     */
    public void setEditInput(int type) {
        mValueEdit.setInputType(type);
    }

    /**
     * 添加TextChangedListener（输入）
     *
     * @param textWatcher 文本变化监听器
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        // The watcher is called only through the forwarding watcher that setItemStyle registers
        // once EDIT style has been applied.
        mTextWatcher = textWatcher;
    }

    public EditText getValueEditText() {
        // Returns the field itself, so callers can change it directly, including adding their own
        // watchers beside the forwarding one.
        return mValueEdit;
    }

    public void setValue(String value) {
        // Chooses the target by the style current at call time. A value set before a style change
        // stays in the view that is no longer shown.
        if (mStyle == ItemStyle.EDIT) {
            setEditValue(value);
        } else {
            setTextValue(value);
        }
    }

    public void setValue(int valueId) {
        if (mStyle == ItemStyle.EDIT) {
            setEditValue(valueId);
        } else {
            setTextValue(valueId);
        }
    }

    public String getValue() {
        // Outside EDIT style this returns mValueText's text even for NUMBER, whose count is read
        // with getNumber.
        return (mStyle == ItemStyle.EDIT) ? getEditValue() : getTextValue();
    }

    /**
     * 设置文本框提示内容（文字、输入）
     *
     * @param hint 提示内容
     */
    public void setHint(String hint) {
        // Call this after setItemStyle. In SELECT style, setItemStyle overwrites the hint on
        // mValueText with the options string.
        if (mStyle == ItemStyle.EDIT) {
            mValueEdit.setHint(StringUtil.getDefaultString(hint));
        } else {
            mValueText.setHint(StringUtil.getDefaultString(hint));
        }
    }

    /**
     * 设置文本框提示内容（文字、输入）
     *
     * @param hintId 提示内容资源ID
     */
    public void setHint(int hintId) {
        if (mStyle == ItemStyle.EDIT) {
            mValueEdit.setHint(hintId);
        } else {
            mValueText.setHint(hintId);
        }
    }

    /**
     * 设置控件点击监听
     *
     * @param l 点击监听
     */
    public void setViewClickListener(OnClickListener l) {
        // Sets the listener on this whole view, not on a child, so tapping anywhere on the row
        // that children don't handle triggers it.
        setOnClickListener(l);
    }

    /**
     * 设置右箭头显示与否
     *
     * @param isVisible 右箭头是否显示
     */
    public void setIsArrowViewVisible(boolean isVisible) {
        if (isVisible) {
            mArrowView.setVisibility(View.VISIBLE);
        } else {
            mArrowView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置控件背景色
     *
     * @param resid 背景色
     */
    public void setViewBackgroundResource(int resid) {
        mContentView.setBackgroundResource(resid);
    }

    /**
     * 设置数量变更Listener（数字变更）
     */
    public void setOnNumberVariateListener(
            NumberVariateView.OnNumberVariateListener onNumberVariateListener) {
        // Passes straight through to mNumberView, which is shown only in NUMBER style. The same
        // holds for setBorder, setNumber and getNumber.
        mNumberView.setOnNumberVariateListener(onNumberVariateListener);
    }

    /**
     * 设置数量边界（数字变更）
     */
    public void setBorder(int border) {
        mNumberView.setBorder(border);
    }

    /**
     * 设置数量（数字变更）
     */
    public void setNumber(float number) {
        mNumberView.setNumber(number);
    }

    /**
     * 获取数量（数字变更）
     */
    public float getNumber() {
        return mNumberView.getNumber();
    }

    /**
     * 设置按钮View，监听为空时隐藏
     *
     * @param drawableId      图片资源ID
     * @param mOnClickListener 图片点击监听
     */
    public void setButtonView(int drawableId, OnClickListener mOnClickListener) {
        // The listener is set before the visibility check, so passing null also clears it. In that
        // case drawableId is ignored and the image is hidden.
        mImageView.setOnClickListener(mOnClickListener);
        if (mOnClickListener == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setImageResource(drawableId);
            mImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置右侧按钮组件（展示文字、默认样式）
     *
     * @param buttonText  按钮文字内容
     * @param mOnClickListener 点击监听
     */
    public void setRightButtonView(String buttonText, OnClickListener mOnClickListener) {
        // Passes 0 and -1 so the button keeps its current text color and background.
        setRightButtonView(buttonText, 0, -1, mOnClickListener);
    }

    /**
     * 设置右侧按钮组件（展示文字、默认样式）
     *
     * @param buttonText  按钮文字内容
     * @param textColor   字体颜色 0:默认
     * @param bgColor     背景色   -1:默认
     * @param mOnClickListener 点击监听
     */
    public void setRightButtonView(String buttonText, int textColor, int bgColor, OnClickListener mOnClickListener) {
        mBtnRight.setOnClickListener(mOnClickListener);
        // A textColor of 0 keeps the current color; opaque colors are negative ints. For bgColor,
        // -1 or any negative number keeps the current value. bgColor is passed to
        // setBackgroundResource, so it must be a resource id.
        if (textColor != 0) {
            mBtnRight.setTextColor(textColor);
        }
        if (bgColor > -1) {
            mBtnRight.setBackgroundResource(bgColor);
        }
        // Visibility follows the listener. With a null listener the button is hidden and its text
        // is left unchanged.
        if (mOnClickListener == null) {
            mBtnRight.setVisibility(GONE);
        } else {
            mBtnRight.setText(buttonText);
            mBtnRight.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置右侧按钮文字View
     *
     * @param btnText  按钮文字内容
     * @param mOnClickListener 点击监听
     */
    public void setRightButtonTextView(String btnText, OnClickListener mOnClickListener) {
        setRightButtonTextView(btnText, 0, -1, mOnClickListener);
    }

    /**
     * 设置右侧按钮文字View
     *
     * @param btnText  按钮文字内容
     * @param textColor   字体颜色值, 默认0
     * @param bgColor     背景色值, 默认-1
     * @param mOnClickListener 点击监听
     */
    public void setRightButtonTextView(String btnText, int textColor, int bgColor, OnClickListener mOnClickListener) {
        // The same 0 and negative rules as setRightButtonView apply to textColor and bgColor.
        mBtnTextRight.setOnClickListener(mOnClickListener);
        if (textColor != 0) {
            mBtnTextRight.setTextColor(textColor);
        }
        if (bgColor > -1) {
            mBtnTextRight.setBackgroundResource(bgColor);
        }
        // Unlike setRightButtonView, visibility here depends on whether the text is empty, not on
        // whether a listener is given.
        if (StringUtil.isEmpty(btnText)) {
            mBtnTextRight.setVisibility(GONE);
        } else {
            mBtnTextRight.setText(btnText);
            mBtnTextRight.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置截止日期是否可选择（现在之前）
     *
     * @param isDeadlineCanSelect 是否可选择
     */
    public void setIsDeadlineCanSelect(boolean isDeadlineCanSelect) {
        this.mIsDeadlineCanSelect = isDeadlineCanSelect;
    }

    /**
     * Select Single类型选择的item索引
     *
     * @return 选中项索引，无选中项时为0
     */
    public int getSelectSingleSelectPosition() {
        // The first checked index is returned. The result is 0 both when nothing is checked and
        // when the first button is checked.
        for (int i = 0; i < mSelectSingleItemViews.size(); i++) {
            if (mSelectSingleItemViews.get(i).isChecked()) {
                return i;
            }
        }
        return 0;
    }

    public List<RadioButton> getSelectSingleItemViews() {
        // Returns the list itself, not a copy. getSelectSingleSelectPosition scans whichever
        // buttons are in it.
        return mSelectSingleItemViews;
    }

    /**
     * 设置自定义属性
     */
    private void setCustomAttributes(AttributeSet attrs) {
        // The attributes must be read before initView, which applies mStyle, mTitle and the
        // visibility flags.
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                R.styleable.EbeiCommonItemView);
        mTitle = a.getString(R.styleable.EbeiCommonItemView_item_title);
        // The style string is matched against four string resources. Any other value, or none,
        // leaves mStyle at DEFAULT, so BOOL, BUTTON and ITEMS_GRID cannot be chosen from XML.
        String style = a.getString(R.styleable.EbeiCommonItemView_item_style);
        if (mContext.getString(R.string.ebei_common_item_style_select)
                .equals(style)) {
            mStyle = ItemStyle.SELECT;
        } else if (mContext.getString(R.string.ebei_common_item_style_edit)
                .equals(style)) {
            mStyle = ItemStyle.EDIT;
        } else if (mContext
                .getString(R.string.ebei_common_item_style_select_single)
                .equals(style)) {
            mStyle = ItemStyle.SELECT_SINGLE;
        } else if (mContext.getString(R.string.ebei_common_item_style_number)
                .equals(style)) {
            mStyle = ItemStyle.NUMBER;
        }
        isDividerVisible = a.getBoolean(
                R.styleable.EbeiCommonItemView_item_dividerVisible, true);
        // The attribute default here is true, so a row declared in XML without the header or
        // footer attribute shows both, unlike one built in code.
        isHearderVisible = a.getBoolean(
                R.styleable.EbeiCommonItemView_item_headerVisible, true);
        isFooterVisible = a.getBoolean(
                R.styleable.EbeiCommonItemView_item_footerVisible, true);
        // Releases the TypedArray. No attribute may be read from it after this.
        a.recycle();
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    private void initView(Context context) {
        // Computed first because setIsHeaderViewVisible and setIsFooterViewVisible below use it.
        mItemMargin = ViewUtil.dp2px(mContext, 20);

        mInflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout root's own layout params are not applied.
        // addView gives it the full width of this LinearLayout.
        mRootView = mInflater.inflate(R.layout.ebei_view_common_item, null);

        // header & footer view
        mHeaderView = mRootView.findViewById(R.id.view_header);
        mFooterView = mRootView.findViewById(R.id.view_footer);

        // item标题
        mTitleText = (TextView) mRootView.findViewById(R.id.tv_title);
        // item内容show
        mValueText = (TextView) mRootView.findViewById(R.id.tv_value);

        // item内容edit
        mValueEdit = (EditText) mRootView.findViewById(R.id.et_value);
        // 媒体列表
        mMediaLinearLayout = (LinearLayout) mRootView.findViewById(R.id.attachment_layout);
        // 媒体列表容器，能滚动
        mMediaParentView = (HorizontalScrollView) mRootView.findViewById(R.id.HorizontalScrollView);
        // 数字变更View
        mNumberView = (NumberVariateView) mRootView.findViewById(R.id.view_number);
        // 右箭头图片
        mArrowView = (ImageView) mRootView.findViewById(R.id.iv_arrow);
        // 右按钮图片
        mImageView = (ImageView) mRootView.findViewById(R.id.iv_image);
        // 右侧按钮
        mBtnRight = (TextView) mRootView.findViewById(R.id.btn_right);
        // 右侧按钮文字
        mBtnTextRight = (TextView) mRootView.findViewById(R.id.tv_button_text);
        // 右侧图文布局
        viewRight = (LinearLayout) mRootView.findViewById(R.id.view_right);
        // 整个控件布局背景View
        mContentView = (ViewGroup) mRootView.findViewById(R.id.view_content);
        // 类似分割线View
        mDividerView = mRootView.findViewById(R.id.view_divider);

        // Full width and wrapped height inside this LinearLayout, whatever the layout root
        // declares.
        this.addView(mRootView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // 标题View宽度占屏幕宽度1/4
        int titleWidth = ViewUtil.getScreenSize((Activity) mContext).widthPixels * 1 / 4;
        mTitleText.setMinWidth(titleWidth);
        mTitleText.setMaxWidth(titleWidth);

        mTitleText.setText(mTitle);
        // Runs after every child view is found, because each style branch touches most of them.
        setItemStyle(mStyle);

        // Only a false flag acts. When it is true the divider keeps the state the layout gives it,
        // and the footer keeps its state as well.
        if (!isDividerVisible) {
            setIsDividerViewVisible(false);
        }
        // At startup the header never gets a top margin, whereas the one-argument overload adds
        // mItemMargin.
        setIsHeaderViewVisible(isHearderVisible, true);
        // isLast is false, so the footer's bottom margin starts at 0. A visible footer also hides
        // the divider.
        setIsFooterViewVisible(isFooterVisible, false);
    }

    /**
     * Receives the new switch state from BOOL style clicks: true when switching to open, false
     * when switching to closed.
     */
    public interface OnSelectListener {
        void onSelect(boolean isSelected);
    }

    public interface OnItemSelectListener {
        void onItemSelect(String s);
    }
}
