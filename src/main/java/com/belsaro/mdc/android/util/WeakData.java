package com.belsaro.mdc.android.util;

/**
 * Contenitore semplice per un singolo valore.
 *
 * @param <T>
 */
public class WeakData<T> {

	/**
	 * Holds one value; get returns null until set is called.
	 */
	private T mData = null;

	
	public void set(T data) {
		this.mData = data;
	}
	
	
	public T get() 			{
		return mData;
	}
	
}
