package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private List items;
    private Listener listener;

    /**
     * The list is held by reference, so the item count follows later changes to it.
     */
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
        androidx.activity.result.d_2.a(viewHolder);
        bindHolder(null, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        createHolder(viewGroup, viewType);
        return null;
    }

    public void bindHolder(ItemListAdapter.BaseViewHolder baseViewHolder, int position) {
        SortableItem sortableItem = (SortableItem) items.get(position);
        sortableItem.getName();
        // Binding is not supported and always fails.
        throw null;
    }

    public ItemListAdapter.BaseViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        return null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        protected BaseViewHolder() {
            super(null);
        }

    }

    /**
     * Items sort by name, ignoring case. Comparing against anything other than a SortableItem
     * throws ClassCastException. A null name throws NullPointerException.
     */
    public static class SortableItem implements Comparable {
        private String detail;
        private String label;
        private String name;

        public SortableItem(String str, String str2, String str3) {
            name = str;
            label = str2;
            detail = str3;
        }

        public int compareName(SortableItem sortableItem) {
            return name.compareToIgnoreCase(sortableItem.getName());
        }

        public String getName() {
            return name;
        }

        @Override
        public int compareTo(Object obj) {
            return compareName((SortableItem) obj);
        }
    }

    public static interface Listener {
    }
}
