/*
 * Collects image settings through a Builder and turns them into a Universal Image Loader
 * configuration, keeping the placeholder and retry count beside it for the loader to read. build
 * copies the builder's per-image options into the default display options, sets the placeholder as
 * the failure image and forces caching on when asked. The result's fields are package-private, so
 * only code in this package reads them.
 */
package image;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The image loader's settings: default options, the largest size kept in memory, the placeholder
 * shown when a load fails, and how many times a failed load is tried again.
 */
public final class ImageLoaderConfig {
    final ImageLoaderConfiguration configuration;
    /**
     * A drawable resource id, or 0 when setPlaceholder was never called.
     */
    final int placeholder;
    final int retries;

    private ImageLoaderConfig(ImageLoaderConfiguration configuration, int placeholder, int retries) {
        this.configuration = configuration;
        this.placeholder = placeholder;
        this.retries = retries;
    }

    public static final class Builder {
        private final Context context;
        /**
         * Options built with no settings, so build works without setOptions.
         */
        private ImageOptions options = new ImageOptions.Builder().build();
        private int width;
        private int height;
        private int placeholder;
        private int retries;
        /**
         * Only setCacheEnabled sets this, and nothing clears it again.
         */
        private boolean cacheEnabled;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setOptions(ImageOptions options) {
            this.options = options;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        /**
         * Loads given no options of their own are cached too.
         */
        public Builder setCacheEnabled() {
            this.cacheEnabled = true;
            return this;
        }

        public ImageLoaderConfig build() {
            DisplayImageOptions.Builder defaults = new DisplayImageOptions.Builder()
                    .cloneFrom(options.displayOptions)
                    .showImageOnFail(placeholder);
            // This can only turn caching on; when the flag is off, the cloned options keep
            // whatever caching they carry.
            if (cacheEnabled) {
                defaults.cacheInMemory(true).cacheOnDisk(true);
            }
            ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaults.build());
            // Both sides must be positive: width 800 with height 0 leaves the memory cache size at
            // the library's default.
            if (width > 0 && height > 0) {
                configuration.memoryCacheExtraOptions(width, height);
            }
            return new ImageLoaderConfig(configuration.build(), placeholder, retries);
        }
    }
}
