/*
 * Shows property categories in a RecyclerView, where header rows carry a category name and item
 * rows carry a property name with an action button. The flat list of BookSelectPropertyAdapterItem
 * entries drives the row count and each row's type. On each button tap, the separate
 * PropertyCategory list is searched for the Property whose name matches the tapped row. The
 * callerFragment code fixed at construction sets the button's width, its label and what a tap
 * does. A tap either opens the property's room engine link through MultiHomeFragment, or saves a
 * link and the property name to persistent storage and reconfigures MainActivity for the
 * property's client.
 */
package com.seltetor.adapters.multi;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.models.MultiComponent;
import com.seltetor.models.Property;
import com.seltetor.models.PropertyCategory;
import com.seltetor.utils.Utils;

import java.util.List;

/**
 * adapter for property list.
 */
public class BookSelectPropertyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private List<BookSelectPropertyAdapterItem> adapterItems;
    /**
     * Searched by property name on each button tap; if no property here has a name equal to the
     * row's property name, the tap has no effect.
     */
    private List<PropertyCategory> propertyCategories;
    /**
     * Selects the button label, width and tap action by comparison with the three FRAGMENT_
     * constants below.
     */
    private final int callerFragment;
    private static final int FRAGMENT_MULTI_BOOK = 0;
    private static final int FRAGMENT_MULTI_DIGITAL_KEY = 1;
    private static final int FRAGMENT_MULTI_CHECK_IN = 2;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public BookSelectPropertyAdapter(List<BookSelectPropertyAdapterItem> adapterItems, List<PropertyCategory> propertyCategories, int callerFragment) {
        this.adapterItems = adapterItems;
        this.propertyCategories = propertyCategories;
        this.callerFragment = callerFragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_book_item, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_book_category_header, parent, false);
            return new HeaderViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Header and item rows share one list, so the position indexes adapterItems directly with
        // no offset for headers.
        BookSelectPropertyAdapterItem adapterItem = adapterItems.get(position);

        if (holder instanceof HeaderViewHolder) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.categoryNameLabel.setText(adapterItem.getCategoryName());
            headerViewHolder.categoryNameLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
            headerViewHolder.categoryHeaderCell.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));

        } else if (holder instanceof ItemViewHolder) {

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.propertyName.setText(adapterItem.getPropertyName());
            itemViewHolder.propertyName.setTextColor(Color.BLACK);
            // Colors are set again on every bind because holders are recycled, so a holder that
            // was gray for a disabled row gets the configured color back here.
            itemViewHolder.bookButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
            itemViewHolder.bookButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));

            if ( (callerFragment == FRAGMENT_MULTI_DIGITAL_KEY) ||
                    (callerFragment == FRAGMENT_MULTI_CHECK_IN) ) {

                // Book mode keeps the width and label from the layout; the other two modes set the
                // width from Utils.dpToPixels of 120, using MainActivity's static instance as the
                // context.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)itemViewHolder.bookButton.getLayoutParams();

                params.width= Utils.dpToPixels(MainActivity.mainActivityInstance,120);
                itemViewHolder.bookButton.setLayoutParams(params);

                if (callerFragment == FRAGMENT_MULTI_DIGITAL_KEY) {
                    itemViewHolder.bookButtonLabel.setText("CONTINUE");
                }

                if (callerFragment == FRAGMENT_MULTI_CHECK_IN) {
                    itemViewHolder.bookButtonLabel.setText("CHECK-IN");
                }
            }

            // Applied after the configured color, so a disabled row ends up gray.
            if (adapterItem.getIsDisabled()) {
                itemViewHolder.bookButton.setBackgroundColor(Color.GRAY);
            }

            // The listener captures this bind's adapterItem, so the next bind of a recycled holder
            // replaces it with one for the new row.
            itemViewHolder.bookButton.setOnClickListener(view -> {

                // Disabled rows still receive taps, but a tap on one does nothing.
                if (!adapterItem.getIsDisabled()) {

                    // Set on the first name match so both loops stop. Only the first property with
                    // that name, in category then property order, is acted on.
                    boolean gotBreak = false;

                    for(int i=0;i<propertyCategories.size();i++) {

                        for(int j=0;j<propertyCategories.get(i).getProperties().size();j++) {

                            Property property = propertyCategories.get(i).getProperties().get(j);

                            if (property.getName().equals(adapterItem.getPropertyName())) {

                                if (callerFragment == FRAGMENT_MULTI_BOOK) {

                                    MultiHomeFragment multiHomeFragment = MultiHomeFragment.getInstance();
                                    MultiComponent multiComponent = new MultiComponent();
                                    // The property's room engine link becomes the target of a new
                                    // component handed to MultiHomeFragment's singleton, with null
                                    // as the first argument.
                                    multiComponent.setTargetLink(property.getRoomEngineLink());
                                    multiHomeFragment.goToComponent(null, multiComponent);

                                } else if (callerFragment == FRAGMENT_MULTI_DIGITAL_KEY) {

                                    // The link and property name are saved before
                                    // ConfigureSingleApp is called, so they are already stored
                                    // when MainActivity switches to the property's client.
                                    Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad","/digitalKey");
                                    Utils.saveSharePersistent(MainActivity.mainActivityInstance, "PROPERTY_NAME", property.getName());
                                    MainActivity.mainActivityInstance.ConfigureSingleApp(property.getClientName(), false);

                                } else if (callerFragment == FRAGMENT_MULTI_CHECK_IN) {

                                    String checkInLink = "/express-check-in";

                                    // The express check-in link is replaced only when the redirect
                                    // link is non-null and starts with "http"; that link is
                                    // appended unchanged after "/go-to-website?url=". A null or
                                    // relative link keeps "/express-check-in".
                                    if ( (property.getCheckInRedirectLink() != null) && (property.getCheckInRedirectLink().startsWith("http")) ) {
                                        checkInLink = "/go-to-website?url=" + property.getCheckInRedirectLink();
                                    }

                                    Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", checkInLink);
                                    Utils.saveSharePersistent(MainActivity.mainActivityInstance, "PROPERTY_NAME", property.getName());
                                    MainActivity.mainActivityInstance.ConfigureSingleApp(property.getClientName(), false);
                                }

                                gotBreak = true;
                            }

                            if (gotBreak) {
                                break;
                            }
                        }

                        if (gotBreak) {
                            break;
                        }
                    }
                }
            });
        }


    }


    @Override
    public int getItemCount() {
        return adapterItems.size();
    }

    /**
     * The row type comes from the item's isHeader flag, not from the position, so headers can sit
     * anywhere in the list.
     */
    @Override
    public int getItemViewType(int position) {

        if (adapterItems.get(position).getIsHeader()) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView categoryNameLabel;
        public LinearLayout categoryHeaderCell;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            categoryNameLabel = (TextView)itemView.findViewById(R.id.category_name_label);
            categoryHeaderCell = (LinearLayout)itemView.findViewById(R.id.multi_book_item_header_cell);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView propertyName;
        public LinearLayout bookButton;
        public TextView bookButtonLabel;
        public LinearLayout itemCell;

        public ItemViewHolder(View itemView) {
            super(itemView);

            propertyName = (TextView)itemView.findViewById(R.id.property_name_label);
            bookButton = (LinearLayout) itemView.findViewById(R.id.property_book_button);
            // The label is looked up inside the button view, so it must be a child of
            // property_book_button in the layout.
            bookButtonLabel = (TextView)bookButton.findViewById(R.id.property_book_button_label);
            itemCell = (LinearLayout)itemView.findViewById(R.id.multi_book_item_cell);
        }
    }
}
