/*
 * Static Android UI helpers for toasts, alert, progress and select dialogs, dp/px conversion, and
 * text measurement and sizing. Fragment-based dialogs are built by getAlertDialog or
 * getSelectDialog, which configure a CommonAlertDialogFragment without showing it. The show*
 * methods then attach it under a fixed tag to the support FragmentManager, and only when the
 * Context is a FragmentActivity; otherwise they return null. The returned fragment is what
 * dismissDialog later closes. The text helpers measure with a Paint or a scratch TextView and
 * shrink the size one pixel at a time until the text fits the given bounds.
 */
package com.talvifen.library.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment.OnBtnClickListener;
import com.talvifen.library.ui.dialog.DialogStyle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 包含View相关处理方法的类
 *
 */
public class ViewUtil {

    /**
     * 显示消息提示框
     *
     * @param context
     * @param content
     */
    public static void toastMsg(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示消息提示框
     *
     * @param context
     * @param resId   资源ID
     */
    public static void toastMsg(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间弹出提示框
     *
     * @param context
     * @param resId     字符串资源ID
     * @param toastTime 时间
     */
    public static void toastMsg(Context context, int resId, long toastTime) {
        // Keeps a short toast visible for toastTime ms. The first Timer shows the toast
        // immediately and again every 2000 ms. The second Timer fires once after toastTime,
        // cancelling both the toast and the repeating timer, which otherwise would run forever.
        final Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                toast.show();
            }
        }, 0, 2000);
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, toastTime);
    }

    /**
     * 显示处理提示框
     */
    public static CommonAlertDialogFragment showProgressDialog(Context c) {
        // Empty title and message, so only the progress style and its wait graphic are shown.
        return showProgressDialog(c, "", "");
    }
    
    /**
     * 显示处理提示对话框(显示等待图)
     * 
     * @param c
     * @param titleResId
     *            显示标题ID
     * @param messageResId
     *            显示标题下小标题ID
     */
    public static CommonAlertDialogFragment showProgressDialog(Context c, int titleResId, int messageResId) {
        // A resource id of 0 or below means "no text" and maps to "" instead of calling getString.
        return showProgressDialog(c, titleResId > 0 ? c.getString(titleResId) : "",
                messageResId > 0 ? c.getString(messageResId) : "");
    }

    /**
     * 显示处理提示对话框(显示等待图)
     * 
     * @param c
     * @param title
     *            显示标题
     * @param message
     *            显示标题下小标题
     */
    public static CommonAlertDialogFragment showProgressDialog(Context c, String title, String message) {
        return showProgressDialog(c, title, message, false);
    }

    /**
     * 显示提示对话框(显示等待图)
     * 
     * @param c
     * @param title
     *            显示标题
     * @param message
     *            显示标题下小标题
     * @param isCancelable
     *            是否可取消
     */
    public static CommonAlertDialogFragment showProgressDialog(Context c, String title, String message, boolean isCancelable) {
        FragmentManager fm = null;
        CommonAlertDialogFragment progressDialogFragment = null;
        // A null or non-FragmentActivity context leaves fm null, and null is returned without
        // building a dialog.
        if (c instanceof FragmentActivity) {
            fm = ((FragmentActivity) c).getSupportFragmentManager();
        }
        if (fm == null) {
            return progressDialogFragment;
        }
        progressDialogFragment = new CommonAlertDialogFragment();
        progressDialogFragment.setCancelable(isCancelable);
        progressDialogFragment.setStyle(DialogStyle.PROGRESS);
        progressDialogFragment.setTitle(title);
        // The message is set only when non-empty, so a blank message leaves the fragment's message
        // unset instead of showing an empty string.
        if (!StringUtil.isStringNullOrEmpty(message)) {
            progressDialogFragment.setMessage(message);
        }
        progressDialogFragment.setCancelButtonVisible(false);
        // The caller should keep the returned fragment and later pass it to dismissDialog, since
        // nothing here looks it up again by tag.
        progressDialogFragment.show(fm, "ProgressDialogFragment");
        return progressDialogFragment;
    }


    public static CommonAlertDialogFragment showCommonDialog(Context c, CommonAlertDialogFragment dialogFragment) {
        return showCommonDialog(c, dialogFragment, "CommonDialogFragment");
    }

    public static CommonAlertDialogFragment showCommonDialog(Context c, CommonAlertDialogFragment dialogFragment, String tag) {
        if (c == null) {
            return null;
        }
        FragmentManager fm = null;
        if (c instanceof FragmentActivity) {
            fm = ((FragmentActivity) c).getSupportFragmentManager();
        }
        if (fm == null) {
            return null;
        }
        // The activity context is handed to the fragment before show, so it is in place when the
        // dialog is built. Callers configure the fragment themselves, for example via
        // getAlertDialog.
        dialogFragment.setActivityContext(c);
        dialogFragment.show(fm, tag);
        return dialogFragment;
    }

    public static void dismissDialog(CommonAlertDialogFragment dialog) {
        if (dialog != null) {
            // dismissAllowingStateLoss still dismisses after the activity has saved its state,
            // where a plain dismiss would throw; a null dialog is ignored.
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * 显示提示对话框（只有一个按钮）
     */
    public static CommonAlertDialogFragment showAlertDialog(Context c, String title, String message, String btnText,
                                                            OnBtnClickListener onClickListener) {
        FragmentManager fm = null;
        CommonAlertDialogFragment alertDialog = null;
        if (c instanceof FragmentActivity) {
            fm = ((FragmentActivity) c).getSupportFragmentManager();
        }
        if (fm == null) {
            return alertDialog;
        }
        // The single button is the OK button: btnText is its label, the cancel label is "", there
        // is no cancel listener, and the cancel button is hidden next.
        alertDialog = getAlertDialog(c, title, message, onClickListener, null, btnText, "");
        alertDialog.setCancelButtonVisible(false);
        alertDialog.show(fm, "CommonAlertDialogFragment");
        return alertDialog;
    }

    /**
     * 显示提示对话框
     */
    public static CommonAlertDialogFragment showAlertDialog(Context c, String title, String message, OnBtnClickListener okClickListener,
                                                            OnBtnClickListener cancelClickListener, String btnOkText, String btnCancelText) {
        FragmentManager fm = null;
        CommonAlertDialogFragment alertDialog = null;
        if (c instanceof FragmentActivity) {
            fm = ((FragmentActivity) c).getSupportFragmentManager();
        }
        if (fm == null) {
            return alertDialog;
        }
        alertDialog = getAlertDialog(c, title, message, okClickListener, cancelClickListener, btnOkText, btnCancelText);
        alertDialog.show(fm, "CommonAlertDialogFragment");
        return alertDialog;
    }

    public static CommonAlertDialogFragment getAlertDialog(Context c, String title, String message, OnBtnClickListener okClickListener,
                                                           OnBtnClickListener cancelClickListener, String btnOkText, String btnCancelText) {
        CommonAlertDialogFragment alertDialog = new CommonAlertDialogFragment();
        // Alert dialogs are always non-cancelable, so they close only through their buttons.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        if (!StringUtil.isStringNullOrEmpty(message)) {
            alertDialog.setMessage(message);
        }
        // setButtonText is called only if at least one label is non-empty. With both null or
        // empty, whatever labels the fragment already holds stay in place.
        if (!StringUtil.isStringNullOrEmpty(btnOkText) || !StringUtil.isStringNullOrEmpty(btnCancelText)) {
            alertDialog.setButtonText(btnOkText, btnCancelText);
        }
        alertDialog.setOkClickListener(okClickListener);
        alertDialog.setCancelClickListener(cancelClickListener);
        return alertDialog;
    }

    /**
     * 显示提示对话框
     */
    public static CommonAlertDialogFragment showAlertDialog(Context c, String title, String message, OnBtnClickListener okClickListener,
                                                            OnBtnClickListener cancelClickListener) {
        // Null labels skip setButtonText in getAlertDialog, keeping the fragment's existing button
        // text.
        return showAlertDialog(c, title, message, okClickListener, cancelClickListener, null, null);
    }

    /**
     * 显示提示对话框
     */
    public static CommonAlertDialogFragment showAlertDialog(Context c, int titleResId, int messageResId, OnBtnClickListener okClickListener,
                                                            OnBtnClickListener cancelClickListener) {
        // Both ids are resolved with getString before the FragmentActivity check, so they must be
        // valid resources even when no dialog is shown.
        return showAlertDialog(c, c.getString(titleResId), c.getString(messageResId), okClickListener, cancelClickListener);
    }

    // 再建一个含有三按钮的提示框，提供三个接口方法
    public static CommonAlertDialogFragment getSelectDialog(Context c, String title,
                                                            OnBtnClickListener selectClickListener,
                                                            OnBtnClickListener okClickListener,
                                                            OnBtnClickListener cancelClickListener) {
        // The empty message skips setMessage. The SELECT style and a third listener are then
        // layered over the normal OK and cancel setup.
        CommonAlertDialogFragment alertDialog = getAlertDialog(c, title, "",
                okClickListener, cancelClickListener, null, null);
        alertDialog.setStyle(DialogStyle.SELECT);
        alertDialog.setSelectClickListener(selectClickListener);
        return alertDialog;
    }

    public static CommonAlertDialogFragment showSelectDialog(Context c, String title,
                                                             OnBtnClickListener selectClickListener,
                                                             OnBtnClickListener okClickListener,
                                                             OnBtnClickListener cancelClickListener) {
        FragmentManager fm = null;
        CommonAlertDialogFragment alertDialog = null;
        if (c instanceof FragmentActivity) {
            fm = ((FragmentActivity) c).getSupportFragmentManager();
        }
        if (fm == null) {
            return alertDialog;
        }
        alertDialog = getSelectDialog(c, title, selectClickListener, okClickListener, cancelClickListener);
        alertDialog.show(fm, "CommonSelectDialogFragment");
        return alertDialog;
    }

    /**
     * 包装公共提示框对象
     *
     */

    public static CommonAlertDialog getCommonAlertDialog(Context c, String title, String message, CommonAlertDialog.OnBtnClickListener okClickListener,
                                                         CommonAlertDialog.OnBtnClickListener cancelClickListener, String btnOkText, String btnCancelText) {
        // Same configuration as getAlertDialog but on the plain CommonAlertDialog, which is shown
        // directly rather than through a FragmentManager; it is returned unshown.
        CommonAlertDialog alertDialog = new CommonAlertDialog(c);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        if (!StringUtil.isStringNullOrEmpty(message)) {
            alertDialog.setMessage(message);
        }
        if (!StringUtil.isStringNullOrEmpty(btnOkText) || !StringUtil.isStringNullOrEmpty(btnCancelText)) {
            alertDialog.setButtonText(btnOkText, btnCancelText);
        }
        alertDialog.setOkClickListener(okClickListener);
        alertDialog.setCancelClickListener(cancelClickListener);
        return alertDialog;
    }

    /**
     * 显示提示对话框
     *
     */
    public static void showAlertDialog(CommonAlertDialog dialog) {
        // initData runs before show. Outside-touch cancelling is switched on only after showing,
        // on top of the setCancelable(false) from getCommonAlertDialog.
        dialog.initData();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 关闭对话框
     */
    public static void dismissDialog(CommonAlertDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static int dp2px(Context context, float value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. At density
        // 1.5, 11 dp gives 16.5 + 0.5 = 17 px.
        return (int) (value * scale + 0.5f);
    }

    public static int px2dp(Context context, float value) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dp2px with the same rounding: at density 1.5, 25 px gives 16.67 + 0.5,
        // truncated to 17 dp.
        return (int) (value / scale + 0.5f);
    }

    public static DisplayMetrics getScreenSize(Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static Point getCenterTextPonit(RectF rectF, Paint p, String txt) {
        Point textPoint = new Point();
        // Horizontal centre: half the text width is subtracted from the rectangle's midpoint, with
        // each half taken by shifting the truncated int. A rectangle at left 0 and width 100 with
        // 40 px text gives x = 0 + 50 - 20 = 30.
        textPoint.x = (int) rectF.left + ((int) rectF.width() >> 1) - ((int) p.measureText(txt) >> 1);
        // Because getTextHeight is -ascent + descent, this line reduces to bottom - descent, the
        // baseline for text sitting on the bottom edge. The next line lifts it by half the
        // rectangle height minus half the text height, centring it vertically.
        textPoint.y = (int) rectF.bottom + (int) -p.ascent() - (int) getTextHeight(p);
        textPoint.y -= ((int) rectF.height() >> 1) - ((int) getTextHeight(p) >> 1);
        textPoint.y++; // 修正1px
        return textPoint;
    }

    /**
     * A DisplayMetrics object is reused only as a width/height holder. Both values are measured on
     * a fresh Paint at textSize pixels, and height is descent minus ascent (ascent is negative).
     */
    public static DisplayMetrics getTextSize(int textSize, String text) {
        DisplayMetrics dm = new DisplayMetrics();
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        dm.widthPixels = (int) paint.measureText(text);
        FontMetrics fm = paint.getFontMetrics();
        dm.heightPixels = (int) (fm.descent - fm.ascent);
        return dm;
    }

    public static PopupWindow showPopupWindow(View dmPopwindow, View view, int width, int height, int gravity, int x, int y) {
        PopupWindow popupWindow = new PopupWindow(dmPopwindow, width, height);
        popupWindow.setOutsideTouchable(true);
        // A background is set alongside outside-touchable so touches outside the window dismiss
        // it. Focusable lets it take key events such as back.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(view, gravity, x, y);
        return popupWindow;
    }

    public static float getTextWidth(Paint paint, String str) {
        return paint.measureText(str);
    }

    public static float getTextHeight(Paint paint) {
        // ascent is negative, so negating it and adding descent gives the full line height.
        return -paint.ascent() + paint.descent();
    }

    public static float getTextSizeWithWidth(Paint paint, int maxWidth, String text) {
        // The supplied Paint is changed in place and left at the returned size. Each pass drops
        // one pixel until the width is at most maxWidth. For example, starting at 20 it tries 19,
        // 18 and so on, stopping at the first size that fits. The loop ends only when such a size
        // is reached.
        float textSize = paint.getTextSize();
        boolean isTextSizeTooBig;
        do {
            isTextSizeTooBig = getTextWidth(paint, text) > maxWidth;
            if (isTextSizeTooBig) {
                paint.setTextSize(--textSize);
            }
        } while (isTextSizeTooBig);
        return textSize;
    }

    public static float getTextSizeWithHeight(Paint paint, int maxHeight) {
        // Height counterpart of getTextSizeWithWidth: it mutates the Paint and shrinks one pixel
        // per pass until getTextHeight is at most maxHeight.
        float textSize = paint.getTextSize();
        boolean isTextSizeTooBig;
        do {
            isTextSizeTooBig = getTextHeight(paint) > maxHeight;
            if (isTextSizeTooBig) {
                paint.setTextSize(--textSize);
            }
        } while (isTextSizeTooBig);
        return textSize;
    }

    public static void setTextFitView(TextView textView, int maxWidth, int maxHeight) {
        // A scratch TextView is measured so the real view is changed only once, at the end. Its
        // text is copied as a plain String, and its width is fixed to maxWidth so line wrapping
        // matches the target.
        TextView t = new TextView(textView.getContext());
        t.setText(textView.getText().toString());
        t.setWidth(maxWidth);
        float textSize = textView.getTextSize();
        boolean isTextSizeTooBig;
        do {
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // measure(0, 0) passes UNSPECIFIED specs, so the measured height reflects the wrapped
            // text at this size. The size drops one pixel at a time until that height is at most
            // maxHeight, and the final pixel size is then applied to the original view.
            t.measure(0, 0);
            isTextSizeTooBig = t.getMeasuredHeight() > maxHeight;
            if (isTextSizeTooBig) {
                textSize--;
            }
        } while (isTextSizeTooBig);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
