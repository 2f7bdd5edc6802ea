/*
 * Shows the log kept by VpnManager in a RecyclerView. messages holds the full buffer, and
 * visibleMessages holds only the entries whose level value is at most maxLevel; item count and
 * binding read visibleMessages. VpnManager callbacks are turned into Handler messages, so the
 * buffers change in handleMessage on the thread whose looper the handler uses. A new visible line
 * notifies observers and scrolls to the end, unless a row is being touched.
 */
package ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatix.tunnel.R;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import logging.LogMessage;
import tunnel.VpnManager;

public final class LogAdapter extends RecyclerView.Adapter implements VpnManager.LogListener, Handler.Callback,
        View.OnTouchListener {

    public static final Companion companion = new Companion();
    private LinearLayoutManager layoutManager;
    private final Context context;
    private final Vector visibleMessages;
    private final Vector observers;
    /**
     * Entries whose level value is above this stay in messages but are not shown.
     */
    private int maxLevel;
    /**
     * Set while a row is pressed or dragged, and it holds back the scroll to the newest line.
     */
    private boolean touching;
    private Handler handler;
    /**
     * Not final, because addMessage replaces it with a trimmed copy.
     */
    private Vector messages;

    public LogAdapter(LinearLayoutManager layoutManager, Context context) {
        this.layoutManager = layoutManager;
        this.context = context;
        this.messages = new Vector();
        this.visibleMessages = new Vector();
        this.observers = new Vector();
        this.maxLevel = 3;
        this.reload();
        if (this.handler == null) {
            // A Handler built without a Looper uses the looper of the constructing thread, so
            // handleMessage runs on that thread.
            this.handler = new Handler(this);
        }

        // Registered only after the first reload, so callbacks land on a buffer that is already
        // filled.
        VpnManager.addLogListener(this);
    }

    private static final void onLogClick(LogAdapter adapter, int pos, String text, View v) {
        // Clicking a log line has no effect.
    }

    private final boolean addMessage(LogMessage logMessage) {
        boolean added = true;
        this.messages.add(logMessage);
        // At 1001 entries, copying from index 50 keeps 951. This branch rebuilds visibleMessages
        // and returns true even when the new entry is above maxLevel, so observers are still
        // notified.
        if (this.messages.size() > 1000) {
            // Drop the 50 oldest messages once the buffer grows too large.
            Vector old = this.messages;
            this.messages = new Vector(this.messages.size());
            int size = old.size();

            for (int index = 50; index < size; ++index) {
                Object message = old.elementAt(index);
                this.messages.add(message);
            }

            this.refreshVisible();
        } else {
            // A false result tells handleMessage that nothing visible changed, so it neither
            // notifies nor scrolls.
            if (logMessage.getLevel().getValue() <= this.maxLevel) {
                this.visibleMessages.add(logMessage);
            } else {
                added = false;
            }
        }

        return added;
    }

    private final void refreshVisible() {
        // Rebuilt from scratch in buffer order, so visible positions follow the order of messages.
        this.visibleMessages.clear();
        Iterator iterator = this.messages.iterator();

        while (iterator.hasNext()) {
            LogMessage message = (LogMessage) iterator.next();
            if (message.getLevel().getValue() <= this.maxLevel) {
                this.visibleMessages.add(message);
            }
        }

    }

    private final void reload() {
        this.messages.clear();
        // Replaces the local buffer with a copy of the hub's current messages.
        Collections.addAll(this.messages, VpnManager.getLogMessages());
        this.refreshVisible();
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_log_drawer, parent, false);
        view.setOnTouchListener(this);

        return new LogAdapter.LogViewHolder(view);
    }

    /**
     * Reloads the buffer from the hub and redraws the list.
     */
    public final void refresh() {
        this.reload();
        this.notifyDataSetChanged();
    }

    public final void scrollToBottom() {
        LinearLayoutManager layoutManager = this.layoutManager;
        // Targets the last item the layout manager knows of.
        int lastPosition = layoutManager.getItemCount() - 1;
        layoutManager.scrollToPosition(lastPosition);
    }

    @Override
    public void onLogChanged() {
        // Code 1 is handled in handleMessage, which notifies observers and reloads the buffer.
        this.handler.sendEmptyMessage(1);
    }

    @Override
    public void onLogMessage(LogMessage logMessage) {
        Message message = Message.obtain();
        message.what = 0;
        Bundle bundle = new Bundle();
        // The message travels as a Parcelable under "logmessage", the same key handleMessage reads
        // back.
        bundle.putParcelable("logmessage", logMessage);
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    @Override
    public int getItemCount() {
        return this.visibleMessages.size();
    }

    @Override
    public long getItemId(int position) {
        Object item = this.visibleMessages.get(position);
        // The id is the message's hashCode, or 0 for a null entry.
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes: 0 adds one message, 1 notifies and then reloads from the hub, 2 only notifies,
        // and 3 refilters before notifying.
        int what = msg.what;
        if (what == 0) {
            LogMessage logMessage = msg.getData().getParcelable("logmessage");

            boolean added = this.addMessage(logMessage);
            if (added) {
                // Observers are called directly from the list kept by registerAdapterDataObserver,
                // and each gets a full onChanged.
                Iterator iterator = this.observers.iterator();

                while (iterator.hasNext()) {
                    RecyclerView.AdapterDataObserver observer = (RecyclerView.AdapterDataObserver) iterator.next();
                    observer.onChanged();
                }

                // While a row is touched, the list is not moved, so the reader's position holds.
                if (!this.touching) {
                    this.scrollToBottom();
                }
            }
        } else if (what == 1) {
            Iterator iterator = this.observers.iterator();

            while (iterator.hasNext()) {
                RecyclerView.AdapterDataObserver observer = (RecyclerView.AdapterDataObserver) iterator.next();
                observer.onChanged();
            }

            this.reload();
        } else if (what == 2) {
            Iterator iterator = this.observers.iterator();

            while (iterator.hasNext()) {
                RecyclerView.AdapterDataObserver observer = (RecyclerView.AdapterDataObserver) iterator.next();
                observer.onChanged();
            }
        } else if (what == 3) {
            this.refreshVisible();
            Iterator iterator = this.observers.iterator();

            while (iterator.hasNext()) {
                RecyclerView.AdapterDataObserver observer = (RecyclerView.AdapterDataObserver) iterator.next();
                observer.onChanged();
            }
        }

        return true;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The list that shows the adapter is the one that follows the newest line.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindLogMessage((LogAdapter.LogViewHolder) viewHolder, position);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Pressing and moving set touching and consume the event. Any other action, such as lifting
        // the finger, clears touching and lets the view handle it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                this.touching = true;
                return true;
            default:
                this.touching = false;
                return false;
        }
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        // A copy of each observer is kept so handleMessage can call it without
        // notifyDataSetChanged.
        this.observers.add(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        this.observers.remove(observer);
    }

    public void bindLogMessage(LogViewHolder viewHolder, int position) {
        String text;
        try {
            // If formatting fails, the exception is logged and the recycled row keeps its earlier
            // text and click listener.
            text = ((LogMessage) this.visibleMessages.get(position)).getString(this.context);
            viewHolder.getTextView().setText(Html.fromHtml(text));
        } catch (Exception e) {
            VpnManager.logException(e);
            return;
        }

        // The listener captures the position and text from this bind.
        viewHolder.getTextView().setOnClickListener((v) -> {
            onLogClick(this, position, text, v);
        });
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final class LogViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;

        public LogViewHolder(View itemView) {
            super(itemView);
            this.textView = itemView.findViewById(R.id.textLog);
        }

        public final TextView getTextView() {
            return this.textView;
        }
    }
}
