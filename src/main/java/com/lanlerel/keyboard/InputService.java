/*
 * Shows a text-entry panel, with a caption, an EditText and an InputKeyboardView, on top of the
 * host activity, and reports the entered text to an InputKeyboardCallback. The host must call
 * onCreate first: it inflates the panel, picks the small or normal layout from the screen size and
 * wires the keyboard view back to this service. show then sets up and attaches the panel; it posts
 * its work to the UI thread, so it can be called from another thread. The keyboard view calls
 * inputResult or inputCancelled, and onKeyDown lets the host route the Back key here; each closing
 * path sets the panel to GONE rather than removing it.
 */
package com.lanlerel.keyboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputService {

    private static final String TAG = "Input";

    private TextView caption;
    private EditText edit;
    private InputKeyboardView keyboardView;
    /**
     * Root of the inflated panel; show adds it to the activity once, and afterwards it is only
     * shown or hidden.
     */
    private View keyboard;
    private boolean smallKeyboard;
    /**
     * Stored by show and read by onKeyDown, inputCancelled and every setKeys call.
     */
    private boolean cancelable;
    private Activity activity;
    private InputKeyboardCallback callback;

    public InputService(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {

        // Keeps the system soft keyboard hidden for this window, so only the panel's keyboard
        // appears.
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        keyboard = activity.getLayoutInflater().inflate(R.layout.keyboard_input, null);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The shorter side decides, so rotating the device does not change the choice: a 480x800
        // screen gives 480, which is below 500, so the small layouts are used.
        int res = Math.min(dm.widthPixels, dm.heightPixels);

        if( res < 500 )
            smallKeyboard = true;
        else
            smallKeyboard = false;

        keyboardView = keyboard.findViewById(R.id.keyboard_view);
        edit = keyboard.findViewById(R.id.keyboard_input);
        caption = keyboard.findViewById(R.id.keyboard_caption);

        // A tap places the cursor at the touched character by way of the text layout; returning
        // true consumes the touch, so the field's default touch handling does not run.
        edit.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                Layout layout = edit.getLayout();

                // getLayout can be null before the field has been laid out; the touch is still
                // consumed, and the cursor does not move.
                if (layout != null) {
                    int line = layout.getLineForVertical((int) event.getY());
                    int offset = layout.getOffsetForHorizontal(line, event.getX());
                    edit.setSelection(offset);
                }

                return true;
            }
        });

        keyboardView.init(this, edit);
    }

    public void onConfigurationChanged(Configuration newConfig) {

        // A worker thread waits 250 ms and then posts setKeys to the UI thread, where views may be
        // changed. The keyboard is rebuilt from the stored cancelable and smallKeyboard values;
        // smallKeyboard is not recomputed for the new configuration.
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        keyboardView.setKeys(cancelable, smallKeyboard);
                    }
                });
            }
        }).start();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean processed = false;

        // Back is consumed whenever the panel is visible, even for input that is not cancelable;
        // while the panel is hidden, false is returned so the host handles the key.
        if( keyboard.getVisibility()==View.VISIBLE && keyCode==KeyEvent.KEYCODE_BACK ) {
            if( cancelable )
                inputCancelled();
            processed = true;
        }
        return processed;
    }

    public void show( final String captionText, final String defaultText, final int lines, final int maxCharacters, final boolean cancelable, final InputKeyboardCallback callback) {
        // Callback and cancelable are stored on the calling thread, before the posted UI work
        // runs.
        this.callback = callback;
        this.cancelable = cancelable;

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // A value of 0 or less leaves in place any filter set by an earlier show call.
                if( maxCharacters > 0 )
                    edit.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(maxCharacters) });

                if( lines > 1) {
                    edit.setSingleLine(false);
                    edit.setMaxLines(lines);
                }
                else
                    edit.setSingleLine();

                caption.setText(captionText);

                // An empty default leaves the field's previous text as it was; a non-empty default
                // replaces it and is fully selected, so the first key typed replaces it.
                if( defaultText.length()!=0 ) {
                    edit.setText(defaultText);
                    edit.setSelection(0, defaultText.length());
                }

                // A null parent means the panel is not attached yet, so repeated show calls add it
                // to the activity only once.
                if( keyboard.getParent()==null)
                    activity.addContentView(keyboard, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                edit.requestFocus();

                keyboardView.setKeys(cancelable, smallKeyboard);
                keyboard.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hiding from code is reported to the callback as a cancel, even for input that is not
     * cancelable; nothing happens if the panel is already hidden.
     */
    public void hide() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if( keyboard.getVisibility()==View.VISIBLE ) {
                    if( callback != null )
                        callback.onCancel();
                    keyboard.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called by the keyboard view on Done or on Enter in a single-line field; it closes the panel
     * whether or not a callback is set.
     */
    void inputResult(String text) {
        Log.d( TAG,"Text: " + text + " length: " +  text.length());
        if( callback != null )
            callback.onAccept(text);
        keyboard.setVisibility(View.GONE);
    }

    /**
     * For input that is not cancelable, the request is ignored and the panel stays open.
     */
    void inputCancelled() {
        if( cancelable ) {
            Log.d( TAG,"Cancelled");
            if( callback != null )
                callback.onCancel();
            keyboard.setVisibility(View.GONE);
        }
    }
}
