/*
 * Drives the on-screen keyboard that ZPMainActivity's m_InputService shows. show opens it with a
 * caption, initial text, a line count, a limit of 5 and a callback. type feeds key codes to the
 * listener a tap would reach. shown and back read the panel's visibility and send the back key.
 * The tests check typing, accepting, cancelling and the key height chosen by the screen
 * qualifiers.
 */
package com.lanlerel.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlerel.ZenPinball.ZPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp-mdpi")
public class InputServiceTest
{
	/**
	 * Each callback call in order, as "accept <text>" or "cancel".
	 */
	final List<String> answers = new ArrayList<String>();
	/**
	 * JUnit makes a new instance per test, so each test starts its own activity.
	 */
	ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();

	InputKeyboardCallback callback = new InputKeyboardCallback()
	{
		public void onAccept(String text) { answers.add("accept " + text); }
		public void onCancel() { answers.add("cancel"); }
	};

	InputKeyboardView show(String text, int lines, boolean cancelable)
	{
		// The 5 acts as a character limit: the first test's sixth character is dropped.
		activity.m_InputService.show("Name", text, lines, 5, cancelable, callback);
		shadowOf(Looper.getMainLooper()).idle(); // lays the panel out
		return (InputKeyboardView) activity.findViewById(R.id.keyboard_view);
	}

	void type(InputKeyboardView view, int... codes)
	{
		// The listener a tap reaches (getOnKeyboardActionListener is protected).
		OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(view, "getOnKeyboardActionListener");
		for (int code : codes)
			keys.onKey(code, null);
	}

	boolean shown()
	{
		// Visibility of the keyboard view's parent, the panel that show and hide toggle.
		return ((View) activity.findViewById(R.id.keyboard_view).getParent()).getVisibility() == View.VISIBLE;
	}

	/** Presses back; false where it reached the activity (which then finishes). */
	boolean back()
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A back key that the keyboard consumes leaves the activity running.
		return !activity.isFinishing();
	}

	@Test
	public void typesIntoTheFieldAndAccepts()
	{
		InputKeyboardView view = show("abc", 1, true);
		EditText edit = (EditText) activity.findViewById(R.id.keyboard_input);
		assertEquals("Name", ((TextView) activity.findViewById(R.id.keyboard_caption)).getText().toString());
		// The initial text comes fully selected: 0 to 3 for "abc".
		assertEquals(0, edit.getSelectionStart());
		assertEquals(3, edit.getSelectionEnd());
		assertEquals(1, edit.getMaxLines());
		// 56 pixels on this 600x800 mdpi screen; the 320x480 test expects 36.
		assertEquals(56, view.getKeyboard().getKeys().get(0).height);

		// Shift, h, shift, i, space, 1, period, then z past the limit of 5 and delete.
		type(view, -1, 36, -1, 37, 62, 8, 56, 54, 67);
		assertEquals("Hi 1", edit.getText().toString());
		// 66, enter, accepts with the text and hides the panel.
		type(view, 66);
		assertEquals("[accept Hi 1]", answers.toString());
		assertFalse(shown());

		// Every character key of the layout types its label.
		show("", 3, false);
		assertEquals(3, edit.getMaxLines());
		assertFalse(edit.isSingleLine());
		for (Keyboard.Key key : view.getKeyboard().getKeys())
		{
			int code = key.codes[0];
			// Skips Keyboard's negative special codes, and enter and delete, which type no
			// character.
			if (code <= 0 || code == 66 || code == 67)
				continue;
			// Cleared before each key so the limit of 5 never drops one.
			edit.setText("");
			type(view, code);
			// Space (62) is expected to type a blank rather than its label.
			assertEquals(code == 62 ? " " : key.label.toString(), edit.getText().toString());
		}
		// -4 is Keyboard's done code; it accepts the field, which still holds the last key the
		// loop typed, a period.
		type(view, -4);
		assertEquals("accept .", answers.get(1));
	}

	@Test
	public void cancelsOnlyWhereCancelable()
	{
		InputKeyboardView view = show("", 1, true);
		// -3, Keyboard's cancel code, calls onCancel and hides the panel.
		type(view, -3);
		assertFalse(shown());
		show("", 1, true);
		// Back on a cancelable keyboard is consumed and cancels.
		assertTrue(back());
		assertEquals("[cancel, cancel]", answers.toString());

		show("", 1, false);
		// Back on a keyboard that cannot be cancelled is still consumed, but the panel stays shown
		// and the callback gets nothing.
		assertTrue(back());
		assertTrue(shown());
		// hide reports a cancel to the callback as well.
		activity.m_InputService.hide();
		assertFalse(shown());
		assertEquals("[cancel, cancel, cancel]", answers.toString());
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-mdpi")
	public void smallScreenGetsSmallKeys()
	{
		InputKeyboardView view = show("", 1, false);
		List<Keyboard.Key> keys = view.getKeyboard().getKeys();
		assertEquals(36, keys.get(0).height);
		for (Keyboard.Key key : keys)
			assertTrue(key.codes[0] != -3);
	}
}
