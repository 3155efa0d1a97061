/*
 * On-screen letter and digit keyboard that types into whatever InputConnection was last handed to
 * setInputConnection. init inflates the layout, gives each key its label from a table aligned by
 * index with the key ids, and records each label under the key's view id. Taps then look up that
 * label and commit it. The delete key is handled apart from the other keys, either removing text
 * before the cursor or clearing the current selection. Until a connection is set, every key press
 * does nothing.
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

public class GeneralKeyboard
        extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set from outside and read afresh on each press; when it is null, taps and long presses are
     * ignored.
     */
    private InputConnection inputConnection;
    /**
     * Maps a key's view id to the text that key commits, filled only in init.
     */
    private SparseArray<String> keyValues = new SparseArray<>();
    /**
     * Character keys in table order, leaving out the delete key and the unlabelled-action key.
     */
    public ArrayList<TextView> buttons = new ArrayList<>();

    public GeneralKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public GeneralKeyboard(Context context) {
        this(context, null, 0);
    }

    public GeneralKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attaching to this view must happen first, so that the findViewById calls below can reach
        // the keys.
        LayoutInflater.from(context).inflate(R.layout.general_keyboard, this, true);

        int[] buttonResIds = {
                R.id.button_home_keyboard_1,
                R.id.button_home_keyboard_2,
                R.id.button_home_keyboard_3,
                R.id.button_home_keyboard_4,
                R.id.button_home_keyboard_5,
                R.id.button_home_keyboard_6,
                R.id.button_home_keyboard_7,
                R.id.button_home_keyboard_8,
                R.id.button_home_keyboard_9,
                R.id.button_home_keyboard_10,
                R.id.button_home_keyboard_11,
                R.id.button_home_keyboard_12,
                R.id.button_home_keyboard_13,
                R.id.button_home_keyboard_14,
                R.id.button_home_keyboard_15,
                R.id.button_home_keyboard_16,
                R.id.button_home_keyboard_17,
                R.id.button_home_keyboard_18,
                R.id.button_home_keyboard_19,
                R.id.button_home_keyboard_20,
                R.id.button_home_keyboard_21,
                R.id.button_home_keyboard_22,
                R.id.button_home_keyboard_23,
                R.id.button_home_keyboard_24,
                R.id.button_home_keyboard_25,
                R.id.button_home_keyboard_26,
                R.id.button_home_keyboard_27,
                R.id.button_home_keyboard_28,
                R.id.button_home_keyboard_29,
                R.id.button_home_keyboard_30,
                R.id.button_home_keyboard_31,
                R.id.button_home_keyboard_32,
                R.id.button_home_keyboard_33,
                R.id.button_home_keyboard_34,
                R.id.button_home_keyboard_35,
                R.id.button_home_keyboard_36,
                R.id.button_home_keyboard_37,
                R.id.button_home_delete,
                R.id.button_home_no_text
        };
        // Paired with buttonResIds by position, so both arrays must stay the same length (39) and
        // in the same order; for example button_home_keyboard_11 sits at index 10 and gets "Q",
        // and button_home_keyboard_30 at index 29 gets "-". The empty entry lines up with the
        // delete key and is never read.
        String[] buttonText = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "-", "Z", "X", "C", "V", "B", "N", "M", "", "叫號"};

        for (int i = 0; i < buttonResIds.length; ++i) {
            if (buttonResIds[i] == R.id.button_home_delete) {
                // The layout must declare the delete key as an ImageButton, or this cast fails; it
                // gets no label and no entry in keyValues.
                ImageButton imageButton = findViewById(buttonResIds[i]);
                imageButton.setOnClickListener(this);
                imageButton.setOnLongClickListener(this);
            } else {
                TextView textView = findViewById(buttonResIds[i]);
                textView.setText(buttonText[i]);
                // The no_text key shows its label but has no listener here, so tapping it commits
                // nothing through this class.
                if (buttonResIds[i] != R.id.button_home_no_text) {
                    textView.setOnClickListener(this);
                    // The value is read back from the view after setText, so the committed text is
                    // always exactly the shown label.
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

        if (v.getId() == R.id.button_home_delete) {
            // An empty selection means a bare cursor, so one character before it is removed;
            // otherwise committing "" replaces the selected text with nothing.
            if (TextUtils.isEmpty(ic.getSelectedText(0))) {
                ic.deleteSurroundingText(1, 0);
            } else {
                ic.commitText("", 1);
            }
        } else {
            // Any non-delete key reaching here was registered in init, so the lookup finds its
            // label; a newCursorPosition of 1 leaves the cursor just after the inserted text.
            String value = keyValues.get(v.getId());
            ic.commitText(value, 1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final InputConnection ic = inputConnection;
        // Returning false leaves the press unconsumed; the click that may follow also returns
        // early because the connection is still null.
        if (ic == null) return false;

        // Long press on delete removes up to 20 characters before the cursor, or the selection
        if (TextUtils.isEmpty(ic.getSelectedText(0))) {
            ic.deleteSurroundingText(20, 0);
        } else {
            ic.commitText("", 1);
        }

        // Returning true consumes the long press, so the release does not also deliver onClick.
        return true;
    }

    public void setInputConnection(InputConnection ic) {
        this.inputConnection = ic;
    }
}
