/*
 * Shows a list of SortableItem entries in a RecyclerView, each row inflated from one layout that
 * holds a name line and a detail line. bindHolder fills a row from the item at its position and
 * makes a tap report that item's label to the Listener. SortableItem orders items by name,
 * ignoring case.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvatix.tunnel.R;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List items;
    private Listener listener;

    public ItemListAdapter(Context context, List list) {
        inflater = LayoutInflater.from(context);
        items = list;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only hands out holders made by createHolder.
        bindHolder((ItemListAdapter.BaseViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    public void bindHolder(ItemListAdapter.BaseViewHolder baseViewHolder, int position) {
        SortableItem sortableItem = (SortableItem) items.get(position);
        // An item without a name, such as the storage root, shows its path.
        baseViewHolder.nameView.setText(sortableItem.getName() != null ? sortableItem.getName() : sortableItem.label);
        baseViewHolder.detailView.setText(sortableItem.detail);
        // The listener field is read when the tap happens, not when the row is bound, so calling
        // setListener after rows are bound still takes effect.
        baseViewHolder.itemView.setOnClickListener(v -> listener.onItemClick(sortableItem.label));
    }

    public ItemListAdapter.BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        // BaseViewHolder is abstract, so an empty anonymous subclass is made here. Passing the
        // parent with attachToRoot false gives the row the parent's layout params and leaves
        // attaching to RecyclerView.
        return new BaseViewHolder(inflater.inflate(R.layout.item_file, viewGroup, false)) {
        };
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView detailView;

        /**
         * Looks up the two text views once per holder, so binding does not search the row again.
         */
        protected BaseViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.fileName);
            detailView = itemView.findViewById(R.id.fileDetail);
        }

    }

    public static class SortableItem implements Comparable {
        private String detail;
        private String label;
        private String name;

        public SortableItem(String name, String label, String detail) {
            this.name = name;
            this.label = label;
            this.detail = detail;
        }

        public int compareName(SortableItem sortableItem) {
            // Both names must be non-null. Case is ignored, so "apple" sorts before "Banana",
            // while "Apple" and "apple" compare equal.
            return name.compareToIgnoreCase(sortableItem.getName());
        }

        public String getName() {
            return name;
        }

        @Override
        public int compareTo(Object obj) {
            // The argument must be a SortableItem, or the cast throws ClassCastException.
            return compareName((SortableItem) obj);
        }
    }

    public static interface Listener {
        /**
         * Gets the tapped item's path, or "../" for the entry that goes up.
         */
        void onItemClick(String path);
    }
}
