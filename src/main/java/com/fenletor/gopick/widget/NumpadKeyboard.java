/*
 * Numeric keypad with a few letters and symbols that types into the InputConnection set by
 * setInputConnection. init inflates the layout, labels each key from an index-aligned text table
 * and records the label under the key's view id; onClick commits that label. The delete key
 * removes one character or the selection on a tap, and more on a long press. Nothing is typed
 * while no connection is set.
 */
package com.fenletor.gopick.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenletor.gopick.R;

import java.util.ArrayList;

public class NumpadKeyboard
        extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    private InputConnection inputConnection;
    /**
     * View id to committed text, filled once in init.
     */
    private SparseArray<String> keyValues = new SparseArray<>();
    /**
     * The 17 character keys in table order, without the delete and unlabelled-action keys.
     */
    public ArrayList<TextView> buttons = new ArrayList<>();

    public NumpadKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public NumpadKeyboard(Context context) {
        this(context, null, 0);
    }

    public NumpadKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.numpad_keyboard, this, true);

        int[] buttonResIds = {
                R.id.button_home_numpad_1,
                R.id.button_home_numpad_2,
                R.id.button_home_numpad_3,
                R.id.button_home_numpad_4,
                R.id.button_home_numpad_5,
                R.id.button_home_numpad_6,
                R.id.button_home_numpad_7,
                R.id.button_home_numpad_8,
                R.id.button_home_numpad_9,
                R.id.button_home_numpad_10,
                R.id.button_home_numpad_11,
                R.id.button_home_numpad_12,
                R.id.button_home_numpad_13,
                R.id.button_home_numpad_14,
                R.id.button_home_numpad_15,
                R.id.button_home_numpad_16,
                R.id.button_home_numpad_17,
                R.id.button_home_numpad_delete,
                R.id.button_home_numpad_no_text
        };
        // Matched to buttonResIds by index, so the arrays must keep equal length (19) and order;
        // for example button_home_numpad_5 at index 4 gets "1", and button_home_numpad_12 at index
        // 11 gets ",". The "" entry belongs to the delete key and is unused.
        String[] buttonText = {"A", "B", "C", "D", "1", "2", "3", "-", "4", "5", "6", ",", "7", "8", "9", "*", "0", "", "叫號"};

        for (int i = 0; i < buttonResIds.length; ++i) {
            if (buttonResIds[i] == R.id.button_home_numpad_delete) {
                // The delete key must be an ImageButton in the layout for this cast to succeed.
                ImageButton imageButton = findViewById(buttonResIds[i]);
                imageButton.setOnClickListener(this);
                imageButton.setOnLongClickListener(this);
            } else {
                TextView textView = findViewById(buttonResIds[i]);
                textView.setText(buttonText[i]);
                // The no_text key is labelled but not wired, so it stays out of keyValues and
                // buttons.
                if (buttonResIds[i] != R.id.button_home_numpad_no_text) {
                    textView.setOnClickListener(this);
                    keyValues.put(buttonResIds[i], textView.getText().toString());
                    buttons.add(textView);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        final InputConnection ic = inputConnection;
        if (ic == null) return;

        if (v.getId() == R.id.button_home_numpad_delete) {
            // No selection means one character before the cursor is deleted; with a selection,
            // committing "" removes just the selected text.
            if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                ic.deleteSurroundingText(1, 0);
            } else {
                ic.commitText("", 1);
            }
        } else {
            // Commits the key's recorded label with the cursor placed after it.
            String value = keyValues.get(v.getId());
            ic.commitText(value, 1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final InputConnection ic = inputConnection;
        // Not consumed when no connection is set; the following click, if any, is also ignored for
        // the same reason.
        if (ic == null) return false;

        // Long press on delete removes up to 20 characters before the cursor, or the selection
        if (TextUtils.isEmpty(ic.getSelectedText(0))) {
            ic.deleteSurroundingText(20, 0);
        } else {
            ic.commitText("", 1);
        }

        // The long press is consumed, so onClick does not also run on release.
        return true;
    }

    public void setInputConnection(InputConnection ic) {
        this.inputConnection = ic;
    }
}
