/*
 * A KeyboardView that turns key presses into edits of one EditText and into accept or cancel calls
 * on an InputService. init must supply the service and the field before any key is pressed,
 * because the listener uses both. setKeys picks one of four XML layouts, depending on whether a
 * cancel key is wanted and whether the small variant is needed. Shift toggles the view's own shift
 * state, Done and Cancel hand control back to the service, and other codes go to the field as
 * synthetic key-down events.
 */
package com.lanlerel.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class InputKeyboardView extends KeyboardView {
    /**
     * Set by init and null until then; the listener calls it on Done, Cancel and single-line
     * Enter.
     */
    private InputService input;
    private EditText edit;
    private Context context;

    public InputKeyboardView(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.context=context;
        setPreviewEnabled(false);

        setOnKeyboardActionListener(new OnKeyboardActionListener() {

            public void swipeUp() {
            }

            public void swipeRight() {
            }

            public void swipeLeft() {
            }

            public void swipeDown() {
            }

            public void onText(CharSequence text) {
            }

            public void onRelease(int primaryCode) {
            }

            public void onPress(int primaryCode) {
            }

            public void onKey(int primaryCode, int[] keyCodes) {

                if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                    // Shift only flips the state here; that state is read when later codes are
                    // turned into key events.
                    setShifted(!isShifted());
                } else if( primaryCode==Keyboard.KEYCODE_DONE ) {
                    // The service hands the field's whole text to its callback and hides the
                    // keyboard.
                    input.inputResult(edit.getText().toString());
                } else if( primaryCode ==Keyboard.KEYCODE_CANCEL) {
                    // The service ignores this unless the input was opened as cancelable, so the
                    // panel may stay open.
                    input.inputCancelled();
                } else if( primaryCode==KeyEvent.KEYCODE_ENTER) {
                    // With one line, Enter submits the text. With more lines, it is sent to the
                    // field as a normal key event.
                    if( edit.getLineCount()==1 ) {
                        input.inputResult(edit.getText().toString());
                    } else {
                        long eventTime = System.currentTimeMillis();
                        boolean mIsShift = false;
                        // Shift meta is added only for codes past the digits (KEYCODE_9) other than
                        // period and minus.
                        // Only ACTION_DOWN is dispatched; no matching key-up is sent.
                        if (isShifted() && primaryCode != KeyEvent.KEYCODE_PERIOD && primaryCode != KeyEvent.KEYCODE_MINUS && primaryCode > KeyEvent.KEYCODE_9) {
                            mIsShift = true;
                        }
                        // The down time and the event time are the same current-time stamp, with a
                        // repeat count of 0.
                        KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, mIsShift ? KeyEvent.META_SHIFT_ON : 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        edit.dispatchKeyEvent(event);
                    }
                } else {
                    // Codes reach the field as Android key codes. For example, with shift on,
                    // KEYCODE_A (above KEYCODE_9) is sent with META_SHIFT_ON, while KEYCODE_5,
                    // period and minus are sent without it.
                    long eventTime = System.currentTimeMillis();
                    boolean mIsShift = false;
                    if (isShifted() && primaryCode != KeyEvent.KEYCODE_PERIOD && primaryCode != KeyEvent.KEYCODE_MINUS && primaryCode > KeyEvent.KEYCODE_9) {
                        mIsShift = true;
                    }
                    KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, mIsShift ? KeyEvent.META_SHIFT_ON : 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    edit.dispatchKeyEvent(event);
                }
            }
        });
    }

    /**
     * Each call builds a new Keyboard from the chosen XML resource; for example, cancelable=false
     * with small=true selects qwerty_keyboard_no_cancel_small.
     */
    public void setKeys(boolean cancelable, boolean small) {
        if( cancelable ) {
            if (small)
                setKeyboard(new Keyboard(context, R.xml.qwerty_keyboard_small));
            else
                setKeyboard(new Keyboard(context, R.xml.qwerty_keyboard));
        } else {
            if (small)
                setKeyboard(new Keyboard(context, R.xml.qwerty_keyboard_no_cancel_small));
            else
                setKeyboard(new Keyboard(context, R.xml.qwerty_keyboard_no_cancel));
        }

    }

    /**
     * Must run before the first key press; the listener uses both references for every later key.
     */
    public void init( InputService input, EditText edit ) {
        this.input = input;
        this.edit = edit;
    }

}
