/*
 * The two outcomes of an input: accepted with its text, or cancelled.
 */
package com.lanlerel.keyboard;

/**
 * How InputService reports the end of an input.
 */
public interface InputKeyboardCallback
{
	void onAccept(String text);
	void onCancel();
}
