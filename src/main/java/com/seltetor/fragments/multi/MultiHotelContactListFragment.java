/*
 * Loads property categories from the categories API and shows them in one list. Each category adds
 * an entry carrying its name, followed by one entry per property it holds. The adapter is created
 * when the view is built, using the activity stored in onAttach. The API success callback stores
 * the categories and then rebuilds the adapter's item list from them.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seltetor.R;
import com.seltetor.adapters.multi.HotelsContactListAdapter;
import com.seltetor.adapters.multi.HotelsContactListAdapterItem;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.models.MultiPropertyCategory;
import com.seltetor.models.Property;
import com.seltetor.models.PropertyCategory;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;

import java.util.ArrayList;
import java.util.List;

public class MultiHotelContactListFragment extends BaseFragment {

    public static final String Tag = "Multi Hotels Contact List";
    protected Activity mActivity;

    private ListView list;
    private HotelsContactListAdapter adapter;
    List<PropertyCategory> propertyCategories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.multi_hotels_contact_list, container, false);
        list = rootView.findViewById(R.id.property_contact_list);
        // This needs mActivity to be set already; Android attaches a fragment before creating its
        // view, so onAttach has run by this point.
        adapter = new HotelsContactListAdapter(mActivity);
        list.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    protected void getData() {
        MultiPropertyCategoriesAPI multiPropertyCategoriesAPI = new MultiPropertyCategoriesAPI(mActivity);
        // Category id 0 is the same default the directory fragment uses when no categoryId
        // argument is supplied.
        multiPropertyCategoriesAPI.categories(0, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                MultiPropertyCategory categories = (MultiPropertyCategory) result.getObj();
                propertyCategories = categories.getCategories();
                updateCategories();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                super.onFailure(statusCode, message);
            }
        });
    }

    private void updateCategories() {
        if (propertyCategories != null) {
            // The adapter's items are replaced wholesale, so repeated successes don't stack
            // duplicates, and a null category list leaves the current items untouched. For a
            // category named Spa with two properties, three items are added: a name-only item and
            // two property-only items.
            adapter.contactListItems = new ArrayList<HotelsContactListAdapterItem>();
            for (PropertyCategory category : this.propertyCategories) {
                adapter.contactListItems.add(new HotelsContactListAdapterItem(category.getCategoryName(), null));
                for (Property property : category.getProperties()) {
                    adapter.contactListItems.add(new HotelsContactListAdapterItem(null, property));
                }
            }
            // Without this the ListView keeps showing the old rows instead of re-reading the
            // rebuilt list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getScreenName () {
        return Tag;
    }
}
