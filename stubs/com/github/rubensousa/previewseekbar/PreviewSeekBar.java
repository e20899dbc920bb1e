// Stand-in for PreviewSeekBar 2.x (com.github.rubensousa:previewseekbar) PreviewSeekBar: a SeekBar
// that shows the attached preview frame while the user drags and asks the loader for each position.
package com.github.rubensousa.previewseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class PreviewSeekBar extends SeekBar implements PreviewView {

    private final List<OnPreviewChangeListener> listeners = new ArrayList<>();
    private FrameLayout previewFrame;
    private PreviewLoader previewLoader;
    private boolean previewEnabled;

    public PreviewSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The preview frame is shown and hidden by plain visibility changes, without the
                // library's reveal animation. It is hidden on every stop, even when preview is
                // disabled.
                if (previewEnabled && previewFrame != null) previewFrame.setVisibility(View.VISIBLE);
                for (OnPreviewChangeListener l : new ArrayList<>(listeners)) l.onStartPreview(PreviewSeekBar.this, getProgress());
                load(getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                for (OnPreviewChangeListener l : new ArrayList<>(listeners)) l.onPreview(PreviewSeekBar.this, progress, fromUser);
                if (fromUser) load(progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (previewFrame != null) previewFrame.setVisibility(View.INVISIBLE);
                for (OnPreviewChangeListener l : new ArrayList<>(listeners)) l.onStopPreview(PreviewSeekBar.this, getProgress());
            }
        });
    }

    private void load(int progress) {
        if (previewEnabled && previewLoader != null) previewLoader.loadPreview(progress, getMax());
    }

    @Override
    public void attachPreviewFrameLayout(FrameLayout frameLayout) {
        previewFrame = frameLayout;
        previewFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    @Override
    public void setPreviewLoader(PreviewLoader previewLoader) {
        this.previewLoader = previewLoader;
    }

    @Override
    public void addOnPreviewChangeListener(OnPreviewChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeOnPreviewChangeListener(OnPreviewChangeListener listener) {
        listeners.remove(listener);
    }
}
