/*
 * Drives a KeyboardView inside the activity that edits one EditText at a time and reports that
 * field's text to a KeyboardCallback. The constructor binds the layout and a key listener to the
 * view found in the host activity. showCustomKeyboard makes the view and the bottom layout visible
 * and records the current EditText and callback ID. hideCustomKeyboard, or the key with code 41,
 * passes that field's text with the stored ID to onValueChanged. The field and the ID are shared
 * state, so the ID sent is whatever the last showCustomKeyboard call set.
 */
package com.lanlerel.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class CustomKeyboard
{
    private KeyboardView mKeyboardView;
    private Keyboard mKeyBoard;
    private Activity mHostActivity;
    private View mView;
    private KeyboardCallback mKeyboardCallback;
    /**
     * Passed back unchanged with each onValueChanged call so the receiver can tell fields apart;
     * it is 0 until showCustomKeyboard sets it.
     */
    private int mCallbackID;

    public CustomKeyboard(Activity pHostActivity, View pView, int pLayoutId, KeyboardCallback pKeyboardCallback)
    {
        mHostActivity = pHostActivity;
        mView = pView;
        mKeyBoard = new Keyboard (mHostActivity, pLayoutId);
        // The view is looked up in the host activity's current layout, so that layout must already
        // be set before this constructor runs, or setKeyboard below fails on a null view.
        mKeyboardView = (KeyboardView) mHostActivity.findViewById(R.id.keyboardview);
        mKeyboardCallback = pKeyboardCallback;
        mKeyboardView.setKeyboard(mKeyBoard);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onText(CharSequence text)
            {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes)
            {
                // Only this key code reports the value; this listener ignores every other key and
                // never writes to the field itself.
                if (primaryCode == 41)
                {
                    // mView is the pView given to the constructor until showCustomKeyboard
                    // replaces it, and the cast requires it to be an EditText.
                    String lValue = ((EditText) mView).getText().toString();
                    mKeyboardCallback.onValueChanged(lValue, mCallbackID);
                }
            }

            @Override
            public void onRelease(int primaryCode)
            {

            }

            @Override
            public void swipeLeft()
            {
            }

            @Override
            public void swipeRight()
            {
            }

            @Override
            public void swipeDown()
            {
            }

            @Override
            public void swipeUp()
            {
            }
        });
    }

    //check the keyboard is already shown
    public boolean isCustomKeyboardVisible()
    {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    //brings up the keyboard
    public void showCustomKeyboard(View v, int pCallbackID)
    {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        mHostActivity.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
        // The layout is set again only for views tagged "w" or "h"; for other views the
        // KeyboardView keeps whatever keyboard it already shows.
        if("w".equals(v.getTag())||"h".equals(v.getTag()))
            mKeyboardView.setKeyboard(mKeyBoard);
        // A view that is not an EditText leaves the previous field as the one reported, though its
        // callback ID still replaces the stored one.
        if (v instanceof EditText)
        {
            ((EditText) v).setInputType(InputType.TYPE_NULL);
            mView = v;
        }
        mCallbackID = pCallbackID;
    }

    //hide the keyboard
    public void hideCustomKeyboard(boolean pSetCommentText)
    {
        // With false the keyboard just closes and no value is reported.
        if (pSetCommentText)
        {
            String lValue = ((EditText) mView).getText().toString();
            mKeyboardCallback.onValueChanged(lValue, mCallbackID);
        }
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
        mHostActivity.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
    }
}
