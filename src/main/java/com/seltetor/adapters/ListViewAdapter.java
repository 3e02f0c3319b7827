/*
 * Base for list adapters that keep their items in memory and page more in through a DataLoader.
 * loadData asks the loader for the next page, shows the optional prompt view and marks a load in
 * progress, so repeated calls are ignored until the load ends. addItems, addItem and setLastPage
 * end the load and hide the prompt. reset clears items and page state. Subclasses supply getView.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewAdapter<T> extends BaseAdapter implements ListAdapter {
    protected Context context;

    protected List<T> items = new ArrayList<>();

    protected DataLoader dataLoader;
    
    /**
     * Next page to request; starts at 0 and goes up by one with each request.
     */
    private int currentPage = 0;

    private boolean lastPage = false;

    /**
     * Set while a request is out; loadData does nothing while it is true.
     */
    private boolean loading = false;

    private TextView prompt;

    public DataLoader getDataLoader() {
        return dataLoader;
    }

    public void setDataLoader(DataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    public ListViewAdapter(Context context) {
        super();

        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getItems() {
        return this.items;
    }

    public void addItems(List<T> items) {
        // A null batch adds nothing but still ends the load, which lets a loader report an empty
        // reply.
        if (items != null) {
            this.items.addAll(items);
        }

        unPrompt();
        loading = false;

        // Logs the size of this batch, not the total held.
        Log.d("ListViewAdapter", "adapter items count: " + (items != null ? items.size() : 0));
    }

    public void addItem(T item) {
        this.items.add(item);
        unPrompt();
        loading = false;
    }

    public void removeItem(T item) {
        // Removes only the first element equal to item.
        this.items.remove(item);
    }

    public void insertItem(T item, int position) {
        // Later items shift up by one index.
        this.items.add(position, item);
    }

    public void removeAll() {
        // Removes from the front once per element, which empties the list, then notifies the view.
        for (int i = items.size(); i > 0; i--) {
            items.remove(0);
        }

        notifyDataSetChanged();
    }

    public abstract View getView(int position, View convertView, ViewGroup parent);

    public void loadData() {
        if (dataLoader != null && !lastPage && !loading) {
            Log.d("ListViewAdapter", "adapter currentPage: " + currentPage);
            // The page is passed before the increment, so calls ask for 0, 1, 2 and so on. Until
            // the loader replies through addItems, addItem or setLastPage, later calls are
            // ignored.
            dataLoader.loadData(currentPage++);
            prompt();

            loading = true;
        }
    }

    /**
     * Clears items and page state without notifying the view and leaves the loading flag as it is.
     */
    public void reset() {
        items.clear();
        lastPage = false;
        currentPage = 0;

        Log.d("ListViewAdapter", "adapter reset");
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;

        unPrompt();
        loading = false;

        Log.d("ListViewAdapter", "adapter last page");
    }

    public TextView getPrompt() {
        return prompt;
    }

    public void setPrompt(TextView prompt) {
        this.prompt = prompt;
    }
    
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    private void prompt() {
        if (prompt != null) {
            prompt.setVisibility(View.VISIBLE);
        }
    }

    private void unPrompt() {
        if (prompt != null) {
            prompt.setVisibility(View.GONE);
        }
    }

    public interface DataLoader{
        void loadData(int page);
    }
}
