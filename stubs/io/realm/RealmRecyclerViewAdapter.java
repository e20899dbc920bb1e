// In-memory stand-in for realm-android-adapters' RealmRecyclerViewAdapter (pairs with the io.realm stand-in).
package io.realm;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over stored results. With autoUpdate, while attached to a RecyclerView
 * it calls notifyDataSetChanged after each commit.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    private final boolean hasAutoUpdates;
    private final RealmChangeListener<Object> listener;
    private OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        if (data != null && !data.isManaged()) {
            throw new IllegalStateException("Only use this adapter with managed RealmCollection");
        }
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        // Each commit triggers a full notifyDataSetChanged here, whereas the library adapter
        // issues item-range notifications from the collection's change set.
        this.listener = autoUpdate ? changed -> notifyDataSetChanged() : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) Realm.addListener(adapterData, listener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) Realm.removeListener(adapterData, listener);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    /** Null when the index is past the data. */
    public T getItem(int index) {
        return isDataValid() && index < adapterData.size() ? adapterData.get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (hasAutoUpdates) {
            if (isDataValid()) Realm.removeListener(adapterData, listener);
            if (data != null) Realm.addListener(data, listener);
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
