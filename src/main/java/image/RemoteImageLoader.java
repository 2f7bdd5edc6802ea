package image;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads an image URL into its ImageView off the UI thread, through Universal Image Loader. A
 * failed load is tried again as often as the config says; the placeholder shows meanwhile.
 */
public final class RemoteImageLoader {
    private static final RemoteImageLoader instance = new RemoteImageLoader();
    private ImageLoaderConfig config;

    private RemoteImageLoader() {
    }

    public static RemoteImageLoader getInstance() {
        return instance;
    }

    /**
     * The first config starts the loader; a later one changes the placeholder and retries only.
     */
    public synchronized void init(ImageLoaderConfig config) {
        this.config = config;
        ImageLoader.getInstance().init(config.configuration);
    }

    public void load(String url, ImageView imageView) {
        display(url, imageView, null, config.retries);
    }

    public void load(String url, ImageView imageView, ImageOptions options) {
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cloneFrom(options.displayOptions)
                .showImageOnFail(config.placeholder)
                .build();
        display(url, imageView, displayOptions, config.retries);
    }

    private void display(String url, ImageView imageView, DisplayImageOptions options, int retriesLeft) {
        ImageLoader.getInstance().displayImage(url, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (retriesLeft > 0) {
                    display(url, imageView, options, retriesLeft - 1);
                }
            }
        });
    }
}
