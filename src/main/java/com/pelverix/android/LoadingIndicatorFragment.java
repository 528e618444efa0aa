package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen that shows a loading indicator for synchronous operations.
 */
public abstract class LoadingIndicatorFragment extends BaseFragment {
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every subclass shows this fixed layout. attachToRoot is false because the fragment
        // manager attaches the view.
        return inflater.inflate(R.layout.np__fragment_loading_indicator, container, false);
    }
    
}
