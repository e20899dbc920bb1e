// Stand-in for PreviewSeekBar 2.x (com.github.rubensousa:previewseekbar) PreviewView.
package com.github.rubensousa.previewseekbar;

import android.widget.FrameLayout;

public interface PreviewView {
    void attachPreviewFrameLayout(FrameLayout frameLayout);

    void setPreviewEnabled(boolean enabled);

    void setPreviewLoader(PreviewLoader previewLoader);

    void addOnPreviewChangeListener(OnPreviewChangeListener listener);

    void removeOnPreviewChangeListener(OnPreviewChangeListener listener);

    interface OnPreviewChangeListener {
        void onStartPreview(PreviewView previewView, int progress);

        void onStopPreview(PreviewView previewView, int progress);

        void onPreview(PreviewView previewView, int progress, boolean fromUser);
    }
}
