/*
 * A configurable modal dialog that shows one layout in one of several modes: a plain message, a
 * progress indicator, a select row, a custom view or a string list. Callers first store settings
 * through the setters, which only record fields; initData then reads those fields and sets text,
 * visibility and window size on the views that initView inflated in the constructor. The four
 * button handlers run the matching OnBtnClickListener if one is set and otherwise dismiss the
 * dialog. ListAdapter draws the list rows from mList and keeps single-choice marks in mSelectMap,
 * keyed by item text. getClone and initFromDialogFragment build a new dialog that carries over
 * stored settings.
 */
package com.talvifen.library.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonAlertDialog extends Dialog {

    /**
     * NORMAL shows plain rows, SINGLE adds a check mark for the chosen row, and OPTION draws
     * centred, coloured and padded text; only ListAdapter reads this.
     */
    public enum ListMode {NORMAL, SINGLE, OPTION}

    /**
     * -1 means "keep the layout's own gravity"; initData applies any value greater than -1.
     */
    private int messageGravity = -1;

    TextView mTitleText;
    TextView mMessageText;
    TextView mProgressMessageText;

    View mViewButton, mViewProgress, mViewParent, mViewSelect;
    Button mOkView, mCancelView, mMidView;

    ListView mListView;
    TextView mSelectValue;
    LinearLayout mCustomView;
    private AdapterView.OnItemClickListener onItemClickListener;
    private BaseAdapter mAdapter;
    /**
     * Owned by this dialog: setList copies into it rather than keeping the caller's list, so later
     * changes to the caller's list do not reach the adapter.
     */
    private List<String> mList = new ArrayList<String>();
    /**
     * Holds at most one entry in practice, because both the seeding in initData and each
     * SINGLE-mode tap clear it first; rows whose text matches a key show as checked.
     */
    private Map<String, Boolean> mSelectMap = new HashMap<String, Boolean>();
    private ListMode mListMode = ListMode.NORMAL;

    private DialogStyle mDialogStyle = DialogStyle.ALERT;// 对话框样式
    private boolean isCancelButtonVisible = true;
    private boolean isButtonVisible = true;
    private OnBtnClickListener mOkClickListener, mCancelClickListener, mMidClickListener, mSelectClickListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private View customItemView;

    private Context mContext;

    private String title, message, selectValue, btnCancelText, btnOkText, midText;

    private View mRootView;


    /**
     * Both constructors inflate and wire the views at once, so the context must be an Activity
     * (initView casts it); settings still need initData before they show.
     */
    public CommonAlertDialog(Context context) {
        super(context, R.style.EbeiCustomDimFullDialog);
        initView(context);
    }

    public CommonAlertDialog(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    public interface OnBtnClickListener {
        void onClick(View view, CommonAlertDialog dialog);
    }

    /**
     * With a listener set, the dialog stays open unless the listener dismisses it; without one, a
     * tap only closes the dialog. The three handlers below follow the same rule.
     */
    void onOkClick(View view) {
        if (mOkClickListener != null) {
            mOkClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    void onCancelClick(View view) {
        if (mCancelClickListener != null) {
            mCancelClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    void onMidClick(View view) {
        if (mMidClickListener != null) {
            mMidClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    void onSelectClick(View view) {
        if (mSelectClickListener != null) {
            mSelectClickListener.onClick(view, this);
        } else {
            dismiss();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 设置按钮文本
     *
     * @param ok     确定按钮
     * @param cancel 取消按钮
     */
    public void setButtonText(String ok, String cancel) {
        btnOkText = ok;
        btnCancelText = cancel;
    }

    /**
     * 设置按钮文本
     *
     * @param mid 中间按钮
     */
    public void setButtonMidText(String mid) {
        midText = mid;
    }

    /**
     * 设置消息区域的文字展示方向
     */
    public void setMessageGravity(int gravity) {
        messageGravity = gravity;
    }

    /**
     * 设置select，供SELECT模式使用。
     */
    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    /**
     * 更新select的value
     */
    public void updateSelectValue(String selectValue) {
        setSelectValue(selectValue);
        if (mSelectValue != null) {
            mSelectValue.setText(StringUtil.getDefaultString(selectValue));
        }
    }

    /**
     * 设置自定义Item布局，供CUSTOM模式使用。
     */
    public void setCustomView(View view) {
        customItemView = view;
    }

    /**
     * 设置列表数据源，供LIST模式使用。
     */
    public void setList(List<String> list) {
        // A null or empty argument leaves the list empty rather than keeping the previous items.
        mList.clear();
        if (list != null && list.size() > 0) {
            mList.addAll(list);
        }
    }

    /**
     * 设置列表Item点击事件，供LIST模式使用。
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        onItemClickListener = l;
    }

    /**
     * 设置列表模式
     */
    public void setListMode(ListMode listMode) {
        mListMode = listMode;
    }

    /**
     * 是否显示取消按钮
     *
     * @param isVisible false:不显示，默认显示
     */
    public void setCancelButtonVisible(boolean isVisible) {
        isCancelButtonVisible = isVisible;
    }

    /**
     * 设置按钮区域的显隐
     */
    public void setButtonVisible(boolean isVisible) {
        isButtonVisible = isVisible;
    }

    /**
     * 设置确定按钮的点击事件
     */
    public void setOkClickListener(OnBtnClickListener okClickListener) {
        mOkClickListener = okClickListener;
    }

    /**
     * 设置取消按钮的点击事件
     */
    public void setCancelClickListener(OnBtnClickListener cancelClickListener) {
        mCancelClickListener = cancelClickListener;
    }

    /**
     * 设置中间按钮的点击事件
     */
    public void setMidClickListener(OnBtnClickListener midClickListener) {
        mMidClickListener = midClickListener;
    }

    /**
     * 设置选择按钮的点击事件；SELECT模式
     */
    public void setSelectClickListener(OnBtnClickListener selectClickListener) {
        mSelectClickListener = selectClickListener;
    }

    /**
     * 设置对话框的消隐事件
     */
    public void setDismissClickListener(DialogInterface.OnDismissListener dismissClickListener) {
        mOnDismissListener = dismissClickListener;
    }

    /**
     * 获取对话框的消隐事件
     */
    public DialogInterface.OnDismissListener getDismissClickListener() {
        return mOnDismissListener;
    }

    /**
     * 对话框的展示模式
     */
    public void setStyle(DialogStyle dialogStyle) {
        mDialogStyle = dialogStyle;
    }

    /**
     * Runs from both constructors, before any setter, so it builds every view and click listener
     * once; which of them show is decided later by initData.
     */
    public void initView(Context context) {
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_message_dialog, null);
        mTitleText = (TextView) view.findViewById(R.id.tv_title);
        mMessageText = (TextView) view.findViewById(R.id.tv_message);
        mOkView = (Button) view.findViewById(R.id.btn_ok);
        mOkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick(v);
            }
        });
        mCancelView = (Button) view.findViewById(R.id.btn_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        mMidView = (Button) view.findViewById(R.id.btn_mid);
        mMidView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMidClick(v);
            }
        });
        mProgressMessageText = (TextView) view.findViewById(R.id.tv_message2);
        mViewButton = view.findViewById(R.id.view_button);
        mViewProgress = view.findViewById(R.id.view_progress);
        mViewParent = view.findViewById(R.id.view_parent);
        mViewSelect = view.findViewById(R.id.view_select);
        // The whole select row, not just its label, forwards taps to onSelectClick.
        mViewSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSelectClick(v);
            }
        });
        mSelectValue = (TextView) view.findViewById(R.id.tv_select_value);
        mListView = (ListView) view.findViewById(R.id.view_list);

        mCustomView = (LinearLayout) view.findViewById(R.id.view_custom);
        // Top and bottom padding is one sixth of the screen height each, e.g. a 1920-pixel-high
        // screen gives 320 pixels above and below; side padding is 20 dp. The cast requires an
        // Activity context.
        DisplayMetrics outMetrics = ViewUtil.getScreenSize((Activity) mContext);
        int marginVertical = outMetrics.heightPixels / 6;
        int marginLeft = ViewUtil.dp2px(mContext, 20);
        view.setPadding(marginLeft, marginVertical, marginLeft, marginVertical);

        setContentView(view);
        mRootView = view;
    }

    /**
     * Must run after the setters and before the dialog is seen, since the setters touch no views;
     * calling it again re-applies the current fields and, in LIST style, builds a fresh adapter.
     */
    public void initData() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window is pinned to the bottom-left and stretched to the full screen width taken
        // from the resources' display metrics.
        dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        dialogWindow.setAttributes(lp);

        if (StringUtil.isStringNullOrEmpty(title)) {
            mTitleText.setVisibility(View.GONE);
        } else {
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
        }
        mMessageText.setText(message);
        // Scrolling movement lets a long message scroll inside its text view instead of growing
        // the dialog.
        mMessageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (messageGravity > -1) {
            mMessageText.setGravity(messageGravity);
        }

        // Empty or null button texts keep whatever the layout defines, while an empty mid text
        // hides the mid button altogether.
        if (!StringUtil.isStringNullOrEmpty(btnOkText)) {
            mOkView.setText(btnOkText);
        }
        if (!StringUtil.isStringNullOrEmpty(btnCancelText)) {
            mCancelView.setText(btnCancelText);
        }
        if (StringUtil.isStringNullOrEmpty(midText)) {
            mMidView.setVisibility(View.GONE);
        } else {
            mMidView.setText(midText);
            mMidView.setVisibility(View.VISIBLE);
        }
        // The ok button takes a different background drawable depending on whether the cancel
        // button is shown beside it.
        if (isCancelButtonVisible) {
            mCancelView.setVisibility(View.VISIBLE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_right_selector);
        } else {
            mCancelView.setVisibility(View.GONE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_left_and_right_selector);
        }

        // Exactly one branch runs per style and each sets all five content areas, so switching
        // style and calling initData again leaves no area from the previous style visible.
        if (mDialogStyle == DialogStyle.PROGRESS) {
            if (StringUtil.isStringNullOrEmpty(message)) {
                mProgressMessageText.setVisibility(View.GONE);
            } else {
                mProgressMessageText.setText(message);
                mProgressMessageText.setVisibility(View.VISIBLE);
            }
            mMessageText.setVisibility(View.GONE);
            // Forcing this flag off makes the shared button-area check below hide the buttons even
            // if setButtonVisible(true) was called; the flag stays false afterwards.
            isButtonVisible = false;
            mViewButton.setVisibility(View.GONE);
            mViewProgress.setVisibility(View.VISIBLE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            // Narrows the inner container to wrap its content so the progress box shrinks to the
            // indicator and its text; this assumes its parent is a LinearLayout.
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) mViewParent.getLayoutParams();
            lp2.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            mViewParent.setLayoutParams(lp2);
        } else if (mDialogStyle == DialogStyle.SELECT) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectValue.setText(selectValue);
            }
        } else if (mDialogStyle == DialogStyle.CUSTOM) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            // Without a custom view the container keeps whatever it already holds; with one, old
            // children are removed first so repeated initData calls do not stack copies.
            if (customItemView != null) {
                mCustomView.removeAllViews();
                mCustomView.addView(customItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (mDialogStyle == DialogStyle.LIST) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // Seeds the selection from selectValue, so a preset value shows as checked, but only
            // in SINGLE list mode where the adapter draws marks.
            mSelectMap.clear();
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectMap.put(selectValue, true);
            }
            mAdapter = new ListAdapter();
            mListView.setAdapter(mAdapter);
        } else {
            mMessageText.setVisibility(View.VISIBLE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }

        // Runs after the style branches, so for every style except PROGRESS the setButtonVisible
        // flag has the last word on the button area.
        if (isButtonVisible) {
            mViewButton.setVisibility(View.VISIBLE);
        } else {
            mViewButton.setVisibility(View.GONE);
        }

        // PROGRESS also removes the root padding set in initView, so the progress box is not inset
        // by a sixth of the screen height.
        if (mDialogStyle == DialogStyle.PROGRESS) {
            setCancelable(true);
            mRootView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Draws mList rows and reads mListMode and mSelectMap at bind time, so changing either
     * requires a notifyDataSetChanged to show.
     */
    class ListAdapter extends BaseAdapter {

        private int optionMargin = ViewUtil.dp2px(mContext, 5);

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so ids change whenever mList is reset.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as given; every per-row field below is set again on each
            // bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_text_with_check, null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_image);
            final String item = getItem(position);
            tvName.setText(item);
            if (mListMode == ListMode.SINGLE) {
                ivCheck.setVisibility(View.VISIBLE);
                boolean isSelected = false;
                // A missing key means "not selected"; checking for null first avoids unboxing a
                // null Boolean.
                if (mSelectMap.get(item) != null) {
                    isSelected = mSelectMap.get(item);
                }
                if (isSelected) {
                    ivCheck.setImageResource(R.drawable.ebei_btn_list_selected);
                } else {
                    ivCheck.setImageResource(R.color.ebei_transparent);
                }
            } else {
                ivCheck.setVisibility(View.GONE);

            }
            if (mListMode == ListMode.OPTION) {
                tvName.setTextColor(mContext.getResources().getColor(R.color.ebei_blue));
                tvName.setGravity(Gravity.CENTER_HORIZONTAL);
                tvName.setPadding(tvName.getPaddingLeft(), optionMargin, tvName.getPaddingRight(), optionMargin);
            }
            // The tag stores the bound position; the click handler reads the row index back from
            // it, which stays correct because the tag and listener are replaced on each bind.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Selection is keyed by text, so equal strings share a mark: with items A, B,
                    // A, tapping index 2 stores A and both rows 0 and 2 show checked.
                    if (mListMode == ListMode.SINGLE) {
                        mSelectMap.clear();
                        int index = Integer.valueOf(v.getTag().toString());
                        mSelectMap.put(getItem(index), true);
                        notifyDataSetChanged();
                    }
                    if (onItemClickListener != null) {
                        // The id argument is always 0 here, not the getItemId value; callers
                        // should rely on position.
                        onItemClickListener.onItemClick(mListView, v, position, 0);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Replaces the context that initData and ListAdapter use for resources and inflation; views
     * already built in initView keep the context they were created with.
     */
    public void setActivityContext(Context context) {
        mContext = context;
    }

    public Context getActivityContext() {
        return mContext;
    }

    /**
     * The new dialog is built with the given context and the default theme, and receives the
     * stored texts, style, list settings, custom view and button and item listeners; the list is
     * copied by setList, while listeners and the custom view are the same instances.
     */
    public CommonAlertDialog getClone(Context context) {
        CommonAlertDialog dialog = new CommonAlertDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setStyle(mDialogStyle);
        dialog.setMessageGravity(messageGravity);
        dialog.setSelectValue(selectValue);
        dialog.setButtonMidText(midText);
        dialog.setButtonText(btnOkText, btnCancelText);
        dialog.setCancelButtonVisible(isCancelButtonVisible);
        dialog.setCustomView(customItemView);
        dialog.setListMode(mListMode);
        dialog.setList(mList);
        dialog.setOkClickListener(mOkClickListener);
        dialog.setCancelClickListener(mCancelClickListener);
        dialog.setMidClickListener(mMidClickListener);
        dialog.setSelectClickListener(mSelectClickListener);
        dialog.setOnItemClickListener(onItemClickListener);
        return dialog;
    }

    /**
     * Ignores this instance's fields and takes every value from the fragment's getters; each
     * button listener wraps the fragment's listener and hands the fragment, not the new dialog, to
     * it as the second argument.
     */
    public CommonAlertDialog initFromDialogFragment(final CommonAlertDialogFragment dialogFragment) {
        CommonAlertDialog dialog = new CommonAlertDialog(dialogFragment.getContext());
        dialog.setTitle(dialogFragment.getTitle());
        dialog.setMessage(dialogFragment.getMessage());
        dialog.setStyle(dialogFragment.getDialogStyle());
        dialog.setMessageGravity(dialogFragment.getMessageGravity());
        dialog.setSelectValue(dialogFragment.getSelectValue());
        dialog.setButtonMidText(dialogFragment.getMidText());
        dialog.setButtonText(dialogFragment.getBtnOkText(), dialogFragment.getBtnCancelText());
        dialog.setCancelButtonVisible(dialogFragment.getIsCancelButtonVisible());
        dialog.setOkClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                // The fragment's listener is fetched at click time, not when the dialog is built,
                // so a listener set on the fragment later is still used.
                dialogFragment.getOkClickListener().onClick(view, dialogFragment);
            }
        });
        dialog.setCancelClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                dialogFragment.getCancelClickListener().onClick(view, dialogFragment);
            }
        });
        dialog.setMidClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                dialogFragment.getMidClickListener().onClick(view, dialogFragment);
            }
        });
        dialog.setSelectClickListener(new OnBtnClickListener() {
            @Override
            public void onClick(View view, CommonAlertDialog dialog) {
                dialogFragment.getSelectClickListener().onClick(view, dialogFragment);
            }
        });
        return dialog;
    }
}
