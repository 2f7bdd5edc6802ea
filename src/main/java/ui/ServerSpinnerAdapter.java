/*
 * Fills a Spinner from a list of server JSONObjects and inflates a fresh spinner_item row for both
 * the closed view and each dropdown entry. Every row shows the "Name" field. Only when spinnerType
 * is R.id.serverSpinner does a row also load the "FLAG" image, show the "Info" text and, if
 * enabled, show a protocol label worked out from Info. A JSON error is printed, and the row is
 * returned as far as it was filled.
 */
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

public class ServerSpinnerAdapter extends ArrayAdapter {
    /**
     * Compared with R.id.serverSpinner to decide whether rows get the flag, info and protocol
     * details.
     */
    private int spinnerType;

    public ServerSpinnerAdapter(Context context, int spinnerType, ArrayList arrayList) {
        super(context, R.layout.spinner_item, arrayList);
        this.spinnerType = spinnerType;
    }

    private void bindItemView(int position, ImageView flagView, TextView infoView, TextView countryView, TextView protocolView) throws JSONException {
        JSONObject server = getItem(position);
        // A null item throws here, and createItemView catches and prints it.
        Objects.requireNonNull(server);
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
        // The shared loader is given this config on every bind, before the flag is loaded.
        RemoteImageLoader.getInstance().init(config);
        imageLoader.load(server.getString("FLAG"),
                flagView,
                displayOptions);
        String info = server.getString("Info");
        // Only "true" and "false" change the protocol view's visibility, and any other value
        // leaves it as the layout set it.
        String showProtocol = new AppConfig(getContext()).getShowProtocol();
        String lowerCase = info.toLowerCase();
        countryView.setText(info);
        if ("true".equals(showProtocol)) {
            protocolView.setVisibility(View.VISIBLE);
            // The first match wins: for Info "Node SSL Proxy", "ssl" matches first and the label
            // is SSH_SSL. "tlsws" is checked last, so Info containing both "proxy" and "tlsws"
            // shows SSH_PROXY. With no match, the label keeps its earlier text.
            if (lowerCase.contains("ssl")) {
                protocolView.setText("SSH_SSL");
            } else if (lowerCase.contains("proxy")) {
                protocolView.setText("SSH_PROXY");
            } else if (lowerCase.contains("direct")) {
                protocolView.setText("SSH_DIRECT");
            } else if (lowerCase.contains("tlsws")) {
                protocolView.setText("SSL_PROXY");
            }
            protocolView.setTextColor(getContext().getResources().getColor(R.color.white));
        } else if ("false".equals(showProtocol)) {
            protocolView.setVisibility(View.INVISIBLE);
        }

    }

    private View createItemView(int position, View view, ViewGroup viewGroup) {
        // The recycled view argument is not used, so a new row is inflated on every call.
        View itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.spinner_item,
                        viewGroup,
                        false);
        TextView nameView = itemView.findViewById(R.id.itemName);
        ImageView flagView = itemView.findViewById(R.id.itemImage);
        TextView infoView = itemView.findViewById(R.id.tvInfo);
        TextView countryView = itemView.findViewById(R.id.tvCountry);
        TextView protocolView = itemView.findViewById(R.id.textView2);
        try {
            // getString throws JSONException when "Name" is missing, and then no details are
            // bound.
            nameView.setText(getItem(position).getString("Name"));
            if (spinnerType == R.id.serverSpinner) {
                bindItemView(position, flagView, infoView, countryView, protocolView);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return itemView;
    }

    @Override
    public JSONObject getItem(int position) {
        // The list must hold JSONObject items, or this cast throws ClassCastException.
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
