/*
 * A configurable dialog fragment. Callers set its title, message, button texts, listeners, a
 * DialogStyle and list data through setters before showing it. onCreate picks the window theme
 * from the style, onCreateView inflates one shared layout and shows or hides its sections
 * (message, progress, select row, custom container, list) to match that style, and onStart widens
 * the window for every style except PROGRESS. Button and select-row clicks go through the on*Click
 * methods, which call the matching OnBtnClickListener or else dismiss. The inner ListAdapter reads
 * mList, mListMode and mSelectMap straight from the fragment.
 */
package com.talvifen.library.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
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

/**
 * 通用alertdialog对话框
 */
public class CommonAlertDialogFragment extends DialogFragment {

    /**
     * Receives both the clicked view and the dialog, so the handler decides whether and when to
     * dismiss it.
     */
    public interface OnBtnClickListener {
        void onClick(View v, CommonAlertDialogFragment dialog);
    }

    View mViewParent, mViewButton, mViewProgress, mViewSelect;
    TextView mTitleText, mMessageText, mProgressMessageText, mSelectValue;
    Button mCancelView, mMidView, mOkView;
    ListView mListView;
    LinearLayout mCustomView;
    private String title, message, btnOkText, btnCancelText, midText, selectValue;
    private View customItemView;
    /**
     * -1 means keep the layout's own gravity; onCreateView applies only values greater than -1.
     */
    private int messageGravity = -1;
    private AdapterView.OnItemClickListener onItemClickListener;
    private OnBtnClickListener mOkClickListener, mCancelClickListener, mMidClickListener, mSelectClickListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private BaseAdapter mAdapter;
    private Context mContext;
    private List<String> mList = new ArrayList<>();
    /**
     * onCreateView forces isButtonVisible to false for PROGRESS style, and it stays false on this
     * instance afterwards.
     */
    private boolean isButtonVisible = true, isCancelButtonVisible = true;
    private DialogStyle mDialogStyle = DialogStyle.ALERT;
    private ListMode mListMode = ListMode.NORMAL;
    /**
     * Keys are item strings and true marks the checked row. Because rows are matched by text, two
     * equal strings in mList show as checked together.
     */
    private Map<String, Boolean> mSelectMap = new HashMap<>();

    /**
     * When a listener is set, dismissing is left to it; without one the click just closes the
     * dialog. The other three click methods follow the same rule.
     */
    void onOkClick(View v) {
        if (mOkClickListener != null) {
            mOkClickListener.onClick(v, this);
        } else {
            dismiss();
        }
    }

    void onCancelClick(View v) {
        if (mCancelClickListener != null) {
            mCancelClickListener.onClick(v, this);
        } else {
            dismiss();
        }
    }

    void onMidClick(View v) {
        if (mMidClickListener != null) {
            mMidClickListener.onClick(v, this);
        } else {
            dismiss();
        }
    }

    /**
     * With no select listener, tapping the select row closes the whole dialog.
     */
    void onSelectClick(View v) {
        if (mSelectClickListener != null) {
            mSelectClickListener.onClick(v, this);
        } else {
            dismiss();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setButtonText(String btnOkText, String btnCancelText) {
        this.btnOkText = btnOkText;
        this.btnCancelText = btnCancelText;
    }

    public String getBtnOkText() {
        return btnOkText;
    }

    public String getBtnCancelText() {
        return btnCancelText;
    }

    public void setButtonMidText(String btnMidText) {
        this.midText = btnMidText;
    }

    public String getMidText() {
        return midText;
    }

    public void setMessageGravity(int messageGravity) {
        this.messageGravity = messageGravity;
    }

    public int getMessageGravity() {
        return messageGravity;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getSelectValue() {
        return selectValue;
    }

    /**
     * 单选按钮专用
     */
    public void updateSelectValue(String selectValue) {
        // Before onCreateView has run, mSelectValue is null and only the field is stored; the
        // SELECT branch shows it when the view is built. Afterwards the visible text is also
        // updated at once, passed through StringUtil.getDefaultString.
        setSelectValue(selectValue);
        if (mSelectValue != null) {
            mSelectValue.setText(StringUtil.getDefaultString(selectValue));
        }
    }

    public void setCustomView(View view) {
        customItemView = view;
    }

    /**
     * The entries are copied into this fragment's own list, so later changes to the caller's list
     * do not show up here. A null or empty argument leaves the list empty. The adapter is not
     * notified, so a call made while the list is on screen appears only after a redraw.
     */
    public void setList(List<String> list) {
        this.mList.clear();
        if (list != null && list.size() > 0) {
            this.mList.addAll(list);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setListMode(ListMode listMode) {
        this.mListMode = listMode;
    }

    public void setCancelButtonVisible(boolean isCancelButtonVisible) {
        this.isCancelButtonVisible = isCancelButtonVisible;
    }

    public boolean getIsCancelButtonVisible() {
        return isCancelButtonVisible;
    }

    public void setButtonVisible(boolean isButtonVisible) {
        this.isButtonVisible = isButtonVisible;
    }

    public void setOkClickListener(OnBtnClickListener okClickListener) {
        this.mOkClickListener = okClickListener;
    }

    public OnBtnClickListener getOkClickListener() {
        return mOkClickListener;
    }

    public void setCancelClickListener(OnBtnClickListener cancelClickListener) {
        this.mCancelClickListener = cancelClickListener;
    }

    public OnBtnClickListener getCancelClickListener() {
        return mCancelClickListener;
    }

    public void setMidClickListener(OnBtnClickListener clickListener) {
        this.mMidClickListener = clickListener;
    }

    public OnBtnClickListener getMidClickListener() {
        return mMidClickListener;
    }

    public void setSelectClickListener(OnBtnClickListener selectClickListener) {
        this.mSelectClickListener = selectClickListener;
    }

    public OnBtnClickListener getSelectClickListener() {
        return mSelectClickListener;
    }

    public void setDismissClickListener(DialogInterface.OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }

    public DialogInterface.OnDismissListener getDismissClickListener() {
        return mOnDismissListener;
    }

    /**
     * Overloads DialogFragment.setStyle(int, int). onCreate reads this value to pick the theme, so
     * it must be set before the fragment is created.
     */
    public void setStyle(DialogStyle dialogStyle) {
        this.mDialogStyle = dialogStyle;
    }

    public DialogStyle getDialogStyle() {
        return mDialogStyle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Falls back to the host activity unless setActivityContext supplied one. The context is
        // cast to Activity here and in onStart, so a supplied context must be an Activity.
        if (mContext == null) {
            mContext = getActivity();
        }
        View childView = inflater.inflate(R.layout.ebei_view_message_dialog, null);
        mTitleText = (TextView) childView.findViewById(R.id.tv_title);
        mMessageText = (TextView) childView.findViewById(R.id.tv_message);
        mOkView = (Button) childView.findViewById(R.id.btn_ok);
        mOkView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOkClick(v);
            }
        });
        mCancelView = (Button) childView.findViewById(R.id.btn_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        mMidView = (Button) childView.findViewById(R.id.btn_mid);
        mMidView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onMidClick(v);
            }
        });

        mProgressMessageText = (TextView) childView.findViewById(R.id.tv_message2);

        mViewButton = childView.findViewById(R.id.view_button);
        mViewProgress = childView.findViewById(R.id.view_progress);
        mViewParent = childView.findViewById(R.id.view_parent);
        mViewSelect = childView.findViewById(R.id.view_select);
        mViewSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSelectClick(v);
            }
        });

        mSelectValue = (TextView) childView.findViewById(R.id.tv_select_value);
        mListView = (ListView) childView.findViewById(R.id.view_list);

        mCustomView = (LinearLayout) childView.findViewById(R.id.view_custom);

        // Top and bottom padding are each one sixth of the screen height; for example, a 1920 px
        // tall screen gives 320 px on each side. The PROGRESS style resets this padding to zero
        // further down.
        int margin = ViewUtil.getScreenSize((Activity) mContext).heightPixels / 6;
        childView.setPadding(0, margin, 0, margin);

        // 处理内容
        if (StringUtil.isStringNullOrEmpty(title)) {
            mTitleText.setVisibility(View.GONE);
        } else {
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
        }

        mMessageText.setText(message);
        // Lets a message longer than the view's height scroll inside the TextView.
        mMessageText.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (messageGravity > -1) {
            mMessageText.setGravity(messageGravity);
        }

        // Empty or null texts keep the default labels from the layout.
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

        // The ok button's background drawable changes depending on whether the cancel button sits
        // beside it.
        if (isCancelButtonVisible) {
            mCancelView.setVisibility(View.VISIBLE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_right_selector);
        } else {
            mCancelView.setVisibility(View.GONE);
            mOkView.setBackgroundResource(R.drawable.ebei_dialog_btn_bg_left_and_right_selector);
        }

        // Each style branch sets the visibility of the content sections itself. ALERT, the
        // default, falls through to the final else.
        if (mDialogStyle == DialogStyle.PROGRESS) {
            if (StringUtil.isStringNullOrEmpty(message)) {
                mProgressMessageText.setVisibility(View.GONE);
            } else {
                mProgressMessageText.setText(message);
                mProgressMessageText.setVisibility(View.VISIBLE);
            }
            mMessageText.setVisibility(View.GONE);
            // 进度条对话框不显示按钮
            isButtonVisible = false;
            mViewButton.setVisibility(View.GONE);
            mViewProgress.setVisibility(View.VISIBLE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);

            // The cast assumes the parent view sits in a LinearLayout; the progress box is shrunk
            // to wrap its content instead of taking the layout's width.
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

            // A non-empty selectValue replaces the layout's placeholder text; otherwise that text
            // is left as is.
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
            // 自定义弹框内容
            if (customItemView != null) {
                // 宽度设置MATCH_PARENT
                mCustomView.removeAllViews();
                mCustomView.addView(customItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else if (mDialogStyle == DialogStyle.LIST) {
            mMessageText.setVisibility(View.GONE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // The selection map is rebuilt from selectValue each time the view is created. Taps in
            // SINGLE mode change only mSelectMap, not selectValue, so they are lost when the view
            // is recreated.
            mSelectMap.clear();
            if (!StringUtil.isStringNullOrEmpty(selectValue)) {
                mSelectMap.put(selectValue, true);
            }

            // A new adapter is built for each created view; it reads the fragment's fields
            // directly rather than copies of them.
            mAdapter = new ListAdapter();
            mListView.setAdapter(mAdapter);
        } else {
            mMessageText.setVisibility(View.VISIBLE);
            mViewButton.setVisibility(View.VISIBLE);
            mViewProgress.setVisibility(View.GONE);
            mViewSelect.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
        }

        // Runs after the style branches, so setButtonVisible(false) hides the buttons in any
        // style, including the ones that just made them visible.
        if (isButtonVisible) {
            mViewButton.setVisibility(View.VISIBLE);
        } else {
            mViewButton.setVisibility(View.GONE);
        }

        if (mDialogStyle == DialogStyle.PROGRESS) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                // A progress dialog has no buttons, so it is made cancelable for the back key here.
                // DialogFragment.onActivityCreated then applies the fragment's own setCancelable
                // flag, which decides in the end.
                dialog.setCancelable(true);
            }
            // 进度提示时去掉内边距
            childView.setPadding(0, 0, 0, 0);
        }

        return childView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window width is the screen width minus 40 dp; for example, if that 40 dp is 120 px,
        // a 1080 px wide screen gives 960 px. PROGRESS keeps its own wrap-content width.
        if (mDialogStyle != DialogStyle.PROGRESS) {
            // 调整dialog宽度
            Window dialogWindow = getDialog().getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = ViewUtil.getScreenSize((Activity) mContext).widthPixels - ViewUtil.dp2px(mContext, 40f);
            dialogWindow.setAttributes(lp);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every style uses the dim theme except PROGRESS, which overrides it. Changing the style
        // after onCreate does not change the theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.EbeiCustomDimDialog);
        if (mDialogStyle == DialogStyle.PROGRESS) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.EbeiCustomDialog);
        }
    }

    /**
     * The dismiss listener fires when the fragment is destroyed, not when the dialog closes, and
     * it always gets null in place of a dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOnDismissListener != null) {
            // 对话框消失
            mOnDismissListener.onDismiss(null);
        }
    }

    /**
     * Because super is not called, nothing from this fragment is written to the Bundle; a
     * recreated instance starts with its field defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads can run for a single attach. The opposite version checks let only
        // one of them forward to onCurrentAttach.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            onCurrentAttach(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            onCurrentAttach(activity);
        }
    }

    /**
     * An empty hook that subclasses can override; it is called once per attach.
     */
    protected void onCurrentAttach(Context context) {
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Calling this when the dialog is not showing, or calling it a second time, does nothing.
     */
    public void dismissAllowingStateLoss() {
        if (isShowing())
            super.dismissAllowingStateLoss();
    }

    /**
     * Replaces DialogFragment's show with one that commits allowing state loss; the commit result
     * is discarded.
     */
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        show(ft, tag);
    }

    /**
     * Returns the identifier from commitAllowingStateLoss, or -1 if any step throws. Because the
     * commit allows state loss, showing after the host saved its state does not throw.
     */
    public int show(FragmentTransaction transaction, String tag) {
        int value;
        try {
            transaction.add(this, tag);
            value = transaction.commitAllowingStateLoss();
            transaction.show(this);
        } catch (Exception ex) {
            value = -1;
        }
        return value;
    }

    public void setActivityContext(Context context) {
        this.mContext = context;
    }

    public Context getActivityContext() {
        return this.mContext;
    }

    /**
     * setList copies the list, so the clone gets its own list. Listeners and the custom view are
     * passed as the same objects, not copies.
     */
    public CommonAlertDialogFragment getClone() {
        CommonAlertDialogFragment mClone = new CommonAlertDialogFragment();
        mClone.setTitle(this.title);
        mClone.setMessage(this.message);
        mClone.setStyle(this.mDialogStyle);
        mClone.setMessageGravity(this.messageGravity);
        mClone.setSelectValue(this.selectValue);
        mClone.setButtonMidText(this.midText);
        mClone.setButtonText(this.btnOkText, this.btnCancelText);
        mClone.setCancelButtonVisible(this.isCancelButtonVisible);
        mClone.setCustomView(this.customItemView);
        mClone.setListMode(this.mListMode);
        mClone.setList(this.mList);
        mClone.setOkClickListener(this.mOkClickListener);
        mClone.setCancelClickListener(this.mCancelClickListener);
        mClone.setMidClickListener(this.mMidClickListener);
        mClone.setSelectClickListener(this.mSelectClickListener);
        mClone.setOnItemClickListener(this.onItemClickListener);
        mClone.setCancelable(this.isCancelable());
        return mClone;
    }

    /**
     * An inner class, so it reads the fragment's list, mode, selection map and listener directly.
     */
    class ListAdapter extends BaseAdapter {

        private int optionMargin;

        public ListAdapter() {
            // The 5 dp row padding for OPTION mode is converted to pixels once, when the adapter
            // is created.
            optionMargin = ViewUtil.dp2px(mContext, 5);
        }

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused. SINGLE and NORMAL set the check image's visibility on every
            // bind, while the OPTION styling assumes the mode does not change while rows are being
            // reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_list_text_with_check, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView checkBox = (ImageView) convertView.findViewById(R.id.iv_image);

            String name = getItem(position);

            textView.setText(name);

            if (mListMode == ListMode.SINGLE) {
                // 选择模式
                checkBox.setVisibility(View.VISIBLE);

                boolean isChecked = false;
                // The null check comes before unboxing, so names not in the map read as unchecked
                // instead of throwing.
                if (mSelectMap.get(name) != null && mSelectMap.get(name)) {
                    isChecked = true;
                }

                if (isChecked) {
                    checkBox.setImageResource(R.drawable.ebei_btn_list_selected);
                } else {
                    // A transparent image leaves the check slot visible but blank, so checked and
                    // unchecked rows stay aligned.
                    checkBox.setImageResource(R.color.ebei_transparent);
                }
            } else {
                // 非选择模式
                checkBox.setVisibility(View.GONE);
            }

            if (mListMode == ListMode.OPTION) {
                textView.setTextColor(getResources().getColor(R.color.ebei_blue));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setPadding(textView.getPaddingLeft(), optionMargin,
                        textView.getPaddingRight(), optionMargin);
            }

            // The position is stored as the tag so the click handler can read it back from the
            // view.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 选择模式，则将上一个选项取消，将当前选项选中
                    if (mListMode == ListMode.SINGLE) {
                        // Clearing the map first keeps at most one key selected;
                        // notifyDataSetChanged then redraws every row's check mark.
                        mSelectMap.clear();
                        int position = Integer.valueOf(v.getTag().toString());
                        mSelectMap.put(getItem(position), true);
                        notifyDataSetChanged();
                    }
                    if (onItemClickListener != null) {
                        // Fires in every list mode, after the SINGLE selection has been updated,
                        // with the ListView as parent and 0 as the id.
                        onItemClickListener.onItemClick(mListView, v, position, 0);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * NORMAL shows plain rows, SINGLE adds a check image with single selection, and OPTION shows
     * blue, centred, padded text.
     */
    public enum ListMode {
        NORMAL, SINGLE, OPTION
    }
}
