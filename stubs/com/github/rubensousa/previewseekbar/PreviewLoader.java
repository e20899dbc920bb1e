// Stand-in for PreviewSeekBar 2.x (com.github.rubensousa:previewseekbar) PreviewLoader.
package com.github.rubensousa.previewseekbar;

public interface PreviewLoader {
    void loadPreview(long currentPosition, long max);
}
