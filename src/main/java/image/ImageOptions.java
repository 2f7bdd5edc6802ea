/*
 * Wraps a Universal Image Loader DisplayImageOptions, built through a Builder that switches both
 * caches together and can add a fade-in.
 */
package image;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * How one image is shown: cached in memory and on disk, and faded in.
 */
public final class ImageOptions {
    final DisplayImageOptions displayOptions;

    private ImageOptions(DisplayImageOptions displayOptions) {
        this.displayOptions = displayOptions;
    }

    public static final class Builder {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public Builder setCache(boolean cache) {
            // One flag drives both caches, so memory-only caching can't be set here.
            builder.cacheInMemory(cache).cacheOnDisk(cache);
            return this;
        }

        public Builder setAnimate(boolean animate) {
            // False adds nothing, so it does not undo an earlier true on the same builder. The
            // fade lasts 300 ms.
            if (animate) {
                builder.displayer(new FadeInBitmapDisplayer(300));
            }
            return this;
        }

        public ImageOptions build() {
            return new ImageOptions(builder.build());
        }
    }
}
