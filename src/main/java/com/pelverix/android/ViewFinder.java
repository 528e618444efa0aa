package com.pelverix.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collection;

final class ViewFinder {

	/**
	 * Depth-first search in child order that returns the first GLSurfaceView found. A
	 * GLSurfaceView passed in directly is returned as is. Returns null when there is none.
	 */
	public static android.opengl.GLSurfaceView findGlSurfaceView(android.view.View view) {

		GLSurfaceView retVal = null;
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View cView = viewGroup.getChildAt(i);
				if (cView instanceof GLSurfaceView) {
					return (GLSurfaceView)cView;
				}else if (cView instanceof ViewGroup) {
					retVal = findGlSurfaceView(cView);
					if (retVal != null) {
						return retVal;
					}
				}
			}
		}else if (view instanceof GLSurfaceView) {
			retVal = (GLSurfaceView)view;
		}
		return retVal;
	}
	/**
	 * Reads private window manager fields by reflection to reach the attached root views. Returns
	 * the first one that is shown, or null if any field lookup fails.
	 */
	public static View findTopView(Context context) {

		View rootView = null;
		Object windowManager = context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			while (windowManager != null) {

				// Compat-mode wrappers are unwrapped until the plain implementation is reached.
				// Any other class ends the search with null.
				if (windowManager.getClass().getName().equals("android.view.WindowManagerImpl")) {

					break;
				}else if (windowManager.getClass().getName().equals("android.view.WindowManagerImpl$CompatModeWrapper")) {

					windowManager = ReflectionUtils.getFieldValue(windowManager, "mWindowManager");
				}else {

					windowManager = null;
				}
			}
			// From API 17 the view list sits on the global manager held in mGlobal.
			if (Build.VERSION.SDK_INT >= 17 && windowManager != null) {
				windowManager = ReflectionUtils.getFieldValue(windowManager, "mGlobal");
			}
			if (windowManager != null) {
				Object viewsList = ReflectionUtils.getFieldValue(windowManager, "mViews");
				if (viewsList != null) {

					// Emulate the iteration over either an array or a collection
					Iterable<?> vList = null;
					// mViews may hold either a collection or a View array, so both are handled.
					if (viewsList instanceof Collection) {

						vList = (Collection<?>)viewsList;
					}else if (viewsList instanceof View[]) {

						vList = Arrays.asList((View[])viewsList);
					}

					// Iterate over the list of views, and return the first one that is shown
					if (vList != null) {
						for(Object v: vList) {

							View converted = (View)v;
							if (converted.isShown()) {
								rootView = converted;
								break;
							}
						}
					}
				}
			}
		}
		return rootView;
	}
}
