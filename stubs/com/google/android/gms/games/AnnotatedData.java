// Stand-in for Play Games' AnnotatedData (play-services-games, not served here): a loaded result.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
	private final T m_Data;
	public AnnotatedData(T data) { m_Data = data; }
	public T get() { return m_Data; }
}
