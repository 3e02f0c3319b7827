/*
 * Loads the property categories from MultiPropertyCategoriesAPI and shows them as one scrolling
 * list where each category name is a header row followed by one row per property. getData starts
 * the request, and its success callback hands a non-empty category list to setRecyclerView.
 * setRecyclerView flattens the list into BookSelectPropertyAdapterItem rows and installs a
 * BookSelectPropertyAdapter. findViews, called from onCreateView, must have filled the
 * recyclerView field before a response arrives, because setRecyclerView uses it.
 */
package com.seltetor.fragments.multi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.R;
import com.seltetor.adapters.multi.BookSelectPropertyAdapter;
import com.seltetor.adapters.multi.BookSelectPropertyAdapterItem;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MultiPropertyCategory;
import com.seltetor.models.Property;
import com.seltetor.models.PropertyCategory;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.widgets.MultiNavigation;

import java.util.ArrayList;
import java.util.List;

public class MultiBookSelectPropertyFragment extends BaseFragment {
    public static final String Tag = "Choose Your Property";

    private MultiNavigation multiNavigation;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.multi_book_select_property, null);
        multiNavigation = (MultiNavigation) v.findViewById(R.id.multiNavigation);
        multiNavigation.setMultiNavigationTitle(Tag);
        findViews(v);
        return v;
    }

    @Override
    protected void getData( ) {
        MultiPropertyCategoriesAPI api = new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance);
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MultiPropertyCategory multiCategory = (MultiPropertyCategory)result.getObj();
                List<PropertyCategory> categories = multiCategory.getCategories();
                // A null or empty list leaves the screen without an adapter. Failures go only
                // through the DefaultHttpCallback default handling.
                if (categories != null && categories.size() > 0) {
                    setRecyclerView(categories);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
            }
        };
        api.categories(0, callback);
    }

    private void findViews(View v) {
        recyclerView = (RecyclerView)v.findViewById(R.id.multi_book_recycler_view);
    }

    private void setRecyclerView(List<PropertyCategory> categories) {
        layoutManager = new LinearLayoutManager(MainActivity.mainActivityInstance);
        recyclerView.setLayoutManager(layoutManager);

        List<BookSelectPropertyAdapterItem> items = new ArrayList<>();
        for (int i=0; i< categories.size();i++) {
            PropertyCategory category = categories.get(i);
            // A header row carries true, the category name and an empty property name. A property
            // row carries false, an empty category name, the property name and its
            // restrictSelection flag. For example, category A with two properties and category B
            // with one gives five rows: A, its two properties, B, then its property.
            items.add(new BookSelectPropertyAdapterItem(true, category.getCategoryName(), "", false));

            for (int j=0; j<category.getProperties().size(); j++) {
                Property property = category.getProperties().get(j);
                items.add(new BookSelectPropertyAdapterItem(false, "", property.getName(), property.getRestrictSelection()));
            }
        }
        // The original category list is passed along with the flat rows. This screen passes 0,
        // while the check-in and digital-key screens build the same adapter with 2 and 1.
        adapter = new BookSelectPropertyAdapter(items, categories, 0);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }
}
