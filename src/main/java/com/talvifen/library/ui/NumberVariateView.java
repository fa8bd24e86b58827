/*
 * A number stepper made of a minus image, an edit field and a plus image. The buttons parse the
 * field, step it by 1 and write the result back, with the minimum border limiting the minus step.
 * A TextWatcher trims typed input to two decimals and fixes leading zeros and a bare dot. It then
 * reports the parsed value through onVariate. setNumber raises a one-shot flag so its own text
 * change does not reach onVariate.
 */
package com.talvifen.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvifen.library.R;
import com.talvifen.library.util.StringUtil;

import java.math.BigDecimal;

/**
 * @ Description: 数字变更控件（减少按钮+编辑框+增加按钮）
 */
public class NumberVariateView extends LinearLayout {

    private Context mContext;
    ImageView btnMinus;
    ImageView btnAdd;
    EditText mNumberEdit;
    private OnNumberVariateListener mNumberVariateListener;

    /**
     * Set by setNumber and cleared by the next afterTextChanged, which then skips the listener
     * once.
     */
    private boolean isDataSeting = false;

    /**
     * onMinusClick will not write a value below this; compared against the stepped float.
     */
    private int border = 1;//最小值限制

    public NumberVariateView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        ininView();
    }

    public void setOnNumberVariateListener(OnNumberVariateListener l) {
        mNumberVariateListener = l;
    }


    /**
     * 设置最小值限制，默认为1
     *
     * @param border
     */
    public void setBorder(int border) {
        this.border = border;
    }

    /**
     * 设置输入框最大长度
     *
     * @param length
     */
    public void setMaxLength(int length) {
        // Replaces every input filter on the field with a single length limit.
        mNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public float getNumber() {
        String numberStr = mNumberEdit.getText().toString().trim();
        // Empty or unparsable text yields 0.
        float number = 0;
        if (!StringUtil.isStringNullOrEmpty(numberStr)) {
            try {
                number = Float.parseFloat(numberStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public void setNumber(float number) {
        // The flag is raised before setText so the change this triggers does not call onVariate.
        isDataSeting = true;
        mNumberEdit.setText(StringUtil.formatWithDecimal(number + "", 2) + "");
    }

    private void ininView() {
        // Inflated without a parent and added with default params, so the root's XML layout params
        // are not applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.ebei_view_number_variate, null);
        btnMinus = (ImageView) view.findViewById(R.id.btn_minus);
        btnMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMinusClick(v);
            }
        });
        mNumberEdit = (EditText) view.findViewById(R.id.et_number);
        btnAdd = (ImageView) view.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick(v);
            }
        });
        addView(view);
        mNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 保留2位小数
                if (s.toString().contains(".") && (s.length() - 1 - s.toString().indexOf(".")) > 2) {
                    s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                    mNumberEdit.setText(s);
                    mNumberEdit.setSelection(s.length());
                }
                // 如果只输入了"."则前面加上0
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    mNumberEdit.setText(s);
                    mNumberEdit.setSelection(2);
                }
                // 以0开头且第二位不是"."时只保留0
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        mNumberEdit.setText(s.subSequence(0, 1));
                        mNumberEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isDataSeting) {
                    isDataSeting = false;
                    return;
                }
                String numberStr = mNumberEdit.getText().toString();
                float number;
                // Empty or unparsable text is reported as 0; other values are rounded to two
                // decimals before reaching the listener.
                if (StringUtil.isStringNullOrEmpty(numberStr.trim())) {
                    number = 0;
                } else {
                    try {
                        number = Float.parseFloat(numberStr);
                    } catch (Exception e) {
                        number = 0;
                        e.printStackTrace();
                    }
                }
                if (mNumberVariateListener != null) {
                    mNumberVariateListener.onVariate(get2Decimal(number));
                }
            }
        });
    }

    /**
     * Example with border 1: text "1" steps to 0, which is below the border, so the text stays and
     * onMinus(true) fires. Text "3" gives "2" and onMinus(false). Any written text also fires
     * onVariate through the watcher, because the flag is not set here.
     */
    void onMinusClick(View view) {
        String numberStr = mNumberEdit.getText().toString();
        float number = 0;
        try {
            number = Float.parseFloat(numberStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        number = number - 1;
        if (number >= border) {
            int intNum = (int) number;
            // Whole results are written without ".0" (3.0 becomes "3"); others go through
            // two-decimal rounding.
            if (number == intNum) {
                mNumberEdit.setText(intNum + "");
            } else {
                mNumberEdit.setText(get2Decimal(number) + "");
            }
        }
        if (mNumberVariateListener != null) {
            mNumberVariateListener.onMinus(number < border);
        }
    }

    void onAddClick(View view) {
        String numberStr = mNumberEdit.getText().toString();
        float number = 0;
        try {
            number = Float.parseFloat(numberStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        number = number + 1;
        // The text changes for a positive result, or one at or above a negative border, but onAdd
        // always fires. Unparsable text counts as 0, giving 1.
        if (number > 0 || number >= border) {
            int intNum = (int) number;
            if (number == intNum) {
                mNumberEdit.setText(intNum + "");
            } else {
                mNumberEdit.setText(get2Decimal(number) + "");
            }
        }
        if (mNumberVariateListener != null) {
            mNumberVariateListener.onAdd();
        }
    }

    private float get2Decimal(float num) {
        // BigDecimal takes the float's exact binary value, rounds it half-up to two places, then
        // converts back to float, so the result is the nearest float, not an exact decimal.
        BigDecimal decimal = new BigDecimal(num);
        return decimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * onMinus reports whether the step fell below the border; onAdd follows each plus click;
     * onVariate follows user edits and button-written text, but not setNumber.
     */
    public interface OnNumberVariateListener {
        void onMinus(boolean isLimit);

        void onAdd();

        void onVariate(float newNum);
    }
}
