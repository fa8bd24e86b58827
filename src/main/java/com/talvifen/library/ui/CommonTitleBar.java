/*
 * A title bar built from an inflated layout. It holds a back button, a left image, a title and a
 * right-hand container of buttons. In the attribute constructors, XML attributes are read into
 * fields first; initView then uses them to choose which left controls show and whether one right
 * item is created. rightItems is the model for the right container. initRightView rebuilds the
 * children from it in reverse, and the right-button setters find an entry's view by that reversed
 * index, so list and children must change together. By default the back button finishes the host,
 * which needs the context to be an Activity.
 */
package com.talvifen.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @ Description: 通用标题View
 */
public class CommonTitleBar extends LinearLayout {
    Button btnBack;
    ImageView btnLeft;
    TextView tvTitle;
    /**
     * Entry i maps to child size - 1 - i of mRightView, as long as the children were built by
     * initRightView with cleaning.
     */
    private List<TitleItem> rightItems = new ArrayList<>();
    LinearLayout mRightView;
    /**
     * The attribute fields below keep Java defaults (false/null) when the one-argument constructor
     * is used, since it never reads attributes; in that case showLeft is false and the left side
     * is hidden.
     */
    private boolean showLeft;//是否显示左边按钮
    private boolean showRight;//是否显示右边按钮
    private Drawable imgLeft;
    private Drawable imgRight;
    private String titleText;//标题
    private String leftText;//左按钮文字
    private String rightText;//右按钮文字
    private boolean showLeftTextOnly;//单独显示左侧text的控件
    private boolean showLeftImgOnly;//单独显示左侧图片的控件

    private Context mContext;

    public CommonTitleBar(Context context) {
        super(context);
        // Must be assigned before initView (and setCustomAttributes in the other constructors),
        // which read mContext.
        mContext = context;
        initView(context);
    }

    public CommonTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Attributes must be read before initView, which decides visibility from them.
        setCustomAttributes(attrs);
        initView(context);
    }

    public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomAttributes(attrs);
        initView(context);
    }

    /**
     * Default back action, wired in initView; it casts the context, so the bar must live in an
     * Activity unless onBackClickListener replaces it.
     */
    public void onBackClick(View view) {
        ((Activity) mContext).finish();
    }

    /**
     * 设置返回按钮显示或隐藏
     *
     * @param isVisible
     */
    public void setBtnBackVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
        btnBack.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void onBackClickListener(View.OnClickListener l) {
        // Replaces the default listener that finishes the Activity.
        btnBack.setOnClickListener(l);
    }

    /**
     * 设置标题
     *
     * @param titleText
     */
    public void setTitle(String titleText) {
        // A null or empty title leaves the previous text, but any title image is still cleared.
        if (!StringUtil.isStringNullOrEmpty(titleText)) {
            this.tvTitle.setText(titleText);
        }
        this.tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * 标题设置为空
     */
    public void setTitleNull() {
        this.tvTitle.setText("");
        this.tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * 标题设置为图片，取消文字
     *
     * @param drawable
     */
    public void setTitleImg(Drawable drawable) {
        this.tvTitle.setText("");
        // The drawable goes on the start side and the text is emptied, so the image stands in for
        // the title.
        this.tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * 设置后退按钮图样
     *
     * @param drawableId
     */
    public void setBtnLeftImage(int drawableId) {
        // Sets the back button's left compound drawable; btnLeft is not touched.
        this.btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(drawableId), null, null, null);
    }

    /**
     * 右边按钮只显示图片（已经存在图片按钮则替换原图）
     *
     * @param drawableId
     * @param onClickListener
     */
    public void setBtnRightImage(int drawableId, OnClickListener onClickListener) {
        // Takes the last IMAGE entry in rightItems. initRightView adds the children in reverse
        // order, so entry i is the child at size - 1 - i. The entry is updated too, so a rebuild
        // keeps the new image and listener.
        ImageView itemView = null;
        if (rightItems.size() > 0) {
            for (int i = rightItems.size() - 1; i > -1; i--) {
                if (rightItems.get(i).getTitleType() == TitleItem.TitleType.IMAGE) {
                    itemView = (ImageView) mRightView.getChildAt(rightItems.size() - 1 - i);
                    // The drawable is cleared because initRightView prefers a drawable over a
                    // resource id, so a rebuild would otherwise show the old image.
                    rightItems.get(i).setDrawable(null);
                    rightItems.get(i).setResId(drawableId);
                    rightItems.get(i).setClickListener(onClickListener);
                    break;
                }
            }
        }
        if (itemView != null) {
            itemView.setImageResource(drawableId);
            itemView.setOnClickListener(onClickListener);
        } else {
            TitleItem item = new TitleItem();
            item.setTitleType(TitleItem.TitleType.IMAGE);
            item.setResId(drawableId);
            item.setClickListener(onClickListener);
            rightItems.add(item);
            // The old children are removed and the whole list is added again, listeners included.
            initRightView(rightItems);
        }
    }

    /**
     * 设置右边的文字按钮（已经存在文字按钮则仅替换文字）
     *
     * @param text,onClickListener
     */
    public void setBtnRightText(String text, OnClickListener onClickListener) {
        TextView itemView = null;
        if (rightItems.size() > 0) {
            for (int i = rightItems.size() - 1; i > -1; i--) {
                if (rightItems.get(i).getTitleType() == TitleItem.TitleType.TEXT) {
                    // Same index mapping as for images: the last TEXT entry is found and its view
                    // is at the mirrored child position.
                    itemView = (TextView) mRightView.getChildAt(rightItems.size() - 1 - i);
                    rightItems.get(i).setName(text);
                    rightItems.get(i).setClickListener(onClickListener);
                    break;
                }
            }
        }
        if (itemView != null) {
            itemView.setText(text);
            itemView.setOnClickListener(onClickListener);
        } else {
            TitleItem item = new TitleItem();
            item.setTitleType(TitleItem.TitleType.TEXT);
            item.setName(text);
            item.setClickListener(onClickListener);
            rightItems.add(item);
            // Rebuilds all right children from the list, so earlier entries keep their text,
            // images and listeners.
            initRightView(rightItems);
        }
    }

    /**
     * 清除除后退后按钮外的所有按钮
     */
    public void cleanNavigationRightButton() {
        // Clears both model and views together so the index mapping stays valid; the back button
        // and left image are not affected.
        rightItems.clear();
        mRightView.removeAllViews();
    }

    private void setCustomAttributes(AttributeSet attrs) {
        // The TypedArray must be recycled after reading, which happens at the end of this method.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.EbeiTopbar);
        titleText = a.getString(R.styleable.EbeiTopbar_titleText);
        String leftTextT = a.getString(R.styleable.EbeiTopbar_leftText);
        // An empty leftText attribute leaves the field null, so initView takes the image branch.
        if (!StringUtil.isStringNullOrEmpty(leftTextT)) {
            leftText = leftTextT;
        }
        rightText = a.getString(R.styleable.EbeiTopbar_rightText);
        imgLeft = a.getDrawable(R.styleable.EbeiTopbar_leftImg);
        imgRight = a.getDrawable(R.styleable.EbeiTopbar_rightImg);
        // Defaults: the left side is shown, the right side is hidden, and neither "only" flag is
        // set.
        showLeft = a.getBoolean(R.styleable.EbeiTopbar_leftVisible, true);
        showRight = a.getBoolean(R.styleable.EbeiTopbar_rightVisible, false);
        showLeftTextOnly = a.getBoolean(R.styleable.EbeiTopbar_leftTextOnly, false);
        showLeftImgOnly = a.getBoolean(R.styleable.EbeiTopbar_leftImgOnly, false);
        a.recycle();
    }

    private void initView(Context context) {
        // Inflated without a parent, so the root's XML layout params are not applied;
        // titlebarParams below gives it full width and a fixed height.
        View titlebar = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_common_title_bar, null);
        btnBack = (Button) titlebar.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        btnLeft = (ImageView) titlebar.findViewById(R.id.btnLeft);
        tvTitle = (TextView) titlebar.findViewById(R.id.tvTitle);
        mRightView = (LinearLayout) titlebar.findViewById(R.id.right_layout);
        int imageBarSize = (int) getResources().getDimension(R.dimen.ebei_title_bar_image_size);
        LinearLayout.LayoutParams titlebarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageBarSize);
        addView(titlebar, titlebarParams);
        if (!StringUtil.isStringNullOrEmpty(titleText)) {
            tvTitle.setText(titleText);
        }
        // With left text, the back button shows the back icon plus text and the image is hidden.
        // Without it, the image shows only if one was given, and the back button stays visible.
        // The two "only" flags then override this, and the image-only flag wins when both are set.
        if (showLeft) {
            if (!StringUtil.isStringNullOrEmpty(leftText)) {
                btnBack.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ebei_btn_back), null, null, null);
                btnBack.setText(leftText);
                btnBack.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.GONE);
            } else {
                if (imgLeft != null) {
                    btnLeft.setImageDrawable(imgLeft);
                    btnLeft.setVisibility(View.VISIBLE);
                } else {
                    btnLeft.setVisibility(View.GONE);
                }
                btnBack.setVisibility(View.VISIBLE);
            }
            if (showLeftImgOnly) {
                btnBack.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
            } else if (showLeftTextOnly) {
                btnBack.setVisibility(View.VISIBLE);
                btnLeft.setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE keeps the back button's space in the layout.
            btnBack.setVisibility(View.INVISIBLE);
            btnLeft.setVisibility(View.GONE);
        }
        if (showRight) {
            TitleItem item = null;
            // Text wins over an image when both attributes are set; with neither, the list stays
            // empty and initRightView just clears the container.
            if (!StringUtil.isStringNullOrEmpty(rightText)) {
                item = new TitleItem();
                item.setTitleType(TitleItem.TitleType.TEXT);
                item.setName(rightText);
            } else if (imgRight != null) {
                item = new TitleItem();
                item.setTitleType(TitleItem.TitleType.IMAGE);
                item.setDrawable(imgRight);
            }
            if (item != null) {
                rightItems.add(item);
            }
            initRightView(rightItems);
        }
    }

    public void initRightView(List<TitleItem> items) {
        initRightView(items, true);
    }

    /**
     * With needClean false, earlier children remain, so child size - 1 - i no longer matches entry
     * i for the setters.
     */
    public void initRightView(List<TitleItem> items, boolean needClean) {
        if (needClean) {
            mRightView.removeAllViews();
        }
        int imagePadding = ViewUtil.dp2px(mContext, 10.0f);
        // Entries are added from last to first, so the last entry becomes child 0. Example with
        // three entries: entries 2, 1, 0 become children 0, 1, 2.
        for (int i = items.size() - 1; i > -1; i--) {
            TitleItem item = items.get(i);
            TitleItem.TitleType type = item.getTitleType();
            switch (type) {
                case TEXT:
                    TextView textView = new TextView(mContext);
                    textView.setGravity(Gravity.CENTER);
                    if (!StringUtil.isStringNullOrEmpty(item.getName())) {
                        textView.setText(item.getName());
                    } else if (item.getResId() > 0) {
                        textView.setText(item.getResId());
                    }
                    textView.setTextColor(getResources().getColor(R.color.ebei_text_common_dark));
                    // The dimension is already in pixels, hence COMPLEX_UNIT_PX.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ebei_common_text_size));
                    if (item.getClickListener() != null) {
                        textView.setOnClickListener(item.getClickListener());
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // Every view except the first one added (entry size - 1) gets a 10dp left
                    // margin, giving spacing only between neighbours.
                    if (i < items.size() - 1) {
                        params.leftMargin = ViewUtil.dp2px(mContext, 10.0f);
                    }
                    textView.setLayoutParams(params);
                    mRightView.addView(textView);
                    break;
                case IMAGE:
                    ImageView imageView = new ImageView(mContext);
                    if (item.getDrawable() != null) {
                        imageView.setImageDrawable(item.getDrawable());
                    } else if (item.getResId() > 0) {
                        imageView.setImageResource(item.getResId());
                    }
                    if (item.getClickListener() != null) {
                        imageView.setOnClickListener(item.getClickListener());
                    }
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (i < items.size() - 1) {
                        params.leftMargin = imagePadding;
                    }
                    // The image fills the bar's height, and 10dp top and bottom padding shrink the
                    // drawn icon within it.
                    imageView.setPadding(0, imagePadding, 0, imagePadding);
                    imageView.setLayoutParams(params);
                    mRightView.addView(imageView);
                    break;
            }
        }
    }

}
