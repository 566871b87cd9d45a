/*
 * A Handler that holds its outer object only through a WeakReference, so queued messages do not
 * keep it reachable; getOuterInstance returns null once that object is collected.
 */
package com.fenlerel.inputmethod.latin.setup;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * {@link Handler} that keeps only a weak reference to its outer instance.
 */
public class WeakHandler extends Handler {

	private final WeakReference outerRef;
	
	public WeakHandler(final Object outerInstance) {
		// Uses the calling thread's looper.
		this(outerInstance, Looper.myLooper());
	}

	public WeakHandler(final Object outerInstance, final Looper looper) {
		super(looper);
		if (outerInstance == null)
			throw new NullPointerException("outerInstance is null");
		this.outerRef = new WeakReference(outerInstance);
	}

	public Object getOuterInstance() {
		return this.outerRef.get();
	}
}
