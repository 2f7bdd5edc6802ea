package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatix.tunnel.R;

import config.AppConfig;

import image.ImageLoaderConfig;
import image.ImageOptions;
import image.RemoteImageLoader;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each item is a JSONObject with "Name". Server-spinner items also need "FLAG" and "Info".
 */
public class ServerSpinnerAdapter extends ArrayAdapter {
    private int spinnerType;

    public ServerSpinnerAdapter(Context context, int spinnerType, ArrayList arrayList) {
        super(context, R.layout.spinner_item, arrayList);
        this.spinnerType = spinnerType;
    }

    private void bindItemView(int position, ImageView imageView, TextView textView, TextView textView2, TextView textView3) throws JSONException {
        JSONObject jSONObject = (JSONObject) getItem(position);
        // Throws NullPointerException when the position holds null.
        Objects.requireNonNull(jSONObject);
        JSONObject jSONObject2 = jSONObject;
        RemoteImageLoader imageLoader = RemoteImageLoader.getInstance();
        ImageOptions displayOptions = new ImageOptions.Builder()
                .setCache(true)
                .setAnimate(true)
                .build();
        ImageLoaderConfig config = new ImageLoaderConfig.Builder(getContext())
                .setOptions(displayOptions)
                .setWidth(50)
                .setHeight(10)
                .setPlaceholder(R.raw.loaderror)
                .setRetries(3)
                .setCacheEnabled()
                .build();
        RemoteImageLoader.getInstance().init(config);
        imageLoader.load(jSONObject2.getString("FLAG"),
                imageView,
                displayOptions);
        String string = jSONObject2.getString("Info");
        String showProtocol = new AppConfig(getContext()).getShowProtocol();
        String lowerCase = string.toLowerCase();
        textView2.setText(string);
        // Only the exact strings "true" and "false" matter. Any other value leaves the label's
        // visibility as it is.
        if ("true".equals(showProtocol)) {
            textView3.setVisibility(View.VISIBLE);
            // The first match wins, checked in the order ssl, proxy, direct, tlsws, on lowercased
            // Info. If nothing matches, the label keeps its earlier text.
            if (lowerCase.contains("ssl")) {
                textView3.setText("SSH_SSL");
            } else if (lowerCase.contains("proxy")) {
                textView3.setText("SSH_PROXY");
            } else if (lowerCase.contains("direct")) {
                textView3.setText("SSH_DIRECT");
            } else if (lowerCase.contains("tlsws")) {
                textView3.setText("SSL_PROXY");
            }
            textView3.setTextColor(getContext().getResources().getColor(R.color.white));
        } else if ("false".equals(showProtocol)) {
            textView3.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A new row is inflated on every call. The passed-in view is never reused.
     */
    private View createItemView(int position, View view, ViewGroup viewGroup) {
        View inflate = LayoutInflater.from(getContext())
                .inflate(R.layout.spinner_item,
                        viewGroup,
                        false);
        TextView textView = inflate.findViewById(R.id.itemName);
        ImageView imageView = inflate.findViewById(R.id.itemImage);
        TextView textView2 = inflate.findViewById(R.id.tvInfo);
        TextView textView3 = inflate.findViewById(R.id.tvCountry);
        TextView textView4 = inflate.findViewById(R.id.textView2);
        try {
            textView.setText(((JSONObject) getItem(position)).getString("Name"));
            // Only the server spinner shows the flag, the info and the protocol label. Other types
            // show the name alone.
            if (spinnerType == R.id.serverSpinner) {
                bindItemView(position, imageView, textView2, textView3, textView4);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return inflate;
    }

    @Override
    public JSONObject getItem(int position) {
        // Throws ClassCastException if the list holds anything but JSONObject.
        return (JSONObject) super.getItem(position);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        return createItemView(position, view, viewGroup);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return createItemView(position, view, viewGroup);
    }
}
