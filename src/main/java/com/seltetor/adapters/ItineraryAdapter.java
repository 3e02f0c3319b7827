/*
 * Shows an itinerary as a drag-and-drop list of date dividers (type 1) and entries (type 0),
 * stored in ListViewAdapter's item list. getView picks the layout by type, and entry rows carry a
 * remove button and a finished toggle. A drop moves one entry only when no divider lies within the
 * moved span. A removal also drops a divider left with no entries and tells ItineraryListManager,
 * and emptying the list switches to the first-time fragment through MainActivity.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.plan.ItineraryBuilderFirstTimeFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.Itinerary;
import com.seltetor.models.ItineraryItem;
import com.seltetor.widgets.dragndroplist.DragNDropAdapter;
import com.seltetor.widgets.dragndroplist.DragNDropListView;

public class ItineraryAdapter extends ListViewAdapter<Itinerary> implements DragNDropAdapter {
    public ItineraryAdapter(Context context) {
        super(context);
    }

    @Override
    public int getDragHandler() {
        return R.id.drag_handle;
    }

    @Override
    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {

    }

    /**
     * Treats drop positions as one past item indexes; a position below 1 leaves the list
     * unchanged.
     */
    @Override
    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        if (startPosition < 1 || endPosition < 1) {
            return;
        }

        int start, end;
        // start and end are the inclusive index span between the old and new index, whichever
        // direction the drag went.
        start =  startPosition < endPosition ? startPosition - 1 : endPosition - 1;
        end = startPosition < endPosition ? endPosition - 1 : startPosition - 1;

        // Any divider in the span rejects the drop, so entries never cross into another date.
        for (int i = start; i <= end; i++) {
            if (getItem(i).getType() == 1) {
                return;
            }
        }

        // E.g. startPosition 3, endPosition 5 on [a0..a5]: indexes 2..4 are checked, a2 is
        // removed, giving [a0,a1,a3,a4,a5], then reinserted at 4, giving [a0,a1,a3,a4,a2,a5].
        // Removal is by object, so the first equal item goes.
        Itinerary removedItem = getItem(startPosition - 1);
        removeItem(removedItem);
        insertItem(removedItem, endPosition - 1);
        notifyDataSetChanged();
    }
    
    /**
     * True when the entry at position is the only one under its divider. For [D, e, D, f], index 1
     * has dividers on both sides and index 3 is last with a divider before it, so both return
     * true. Index 0 always returns false.
     */
    private boolean needRemoveDivider(int position) {
        if (position == 0) {
            return false;
        }
        
        if (position == items.size() - 1) {
            if (getItem(position - 1).getType() == 1) {
                return true;
            }
        } else {
            Itinerary previous = getItem(position - 1);
            Itinerary next = getItem(position + 1);
            if (previous.getType() == 1 && next.getType() == 1) {
                return true;
            }
        }
        
        return false;
    }

    public void onItemRemove(final int position) {
        // The entry is fetched before the divider goes, because removing the divider shifts every
        // later index down by one.
        Itinerary item = getItem(position);
        if (needRemoveDivider(position)) {
            removeItem(getItem(position - 1));
        }

        removeItem(item);
        notifyDataSetChanged();
        // The manager is told after the local list changes; the payload is cast to ItineraryItem,
        // as it is for type 0 rows.
        ItineraryListManager.getManager().removeItem(context, (ItineraryItem) item.getItinerary());

        // Trigger welcome screen if the last item is deleted
        if (items.isEmpty()) {
            // The context given to the constructor must be a MainActivity here, or the cast
            // throws.
            MainActivity mainContext = (MainActivity)context;
            mainContext.popBackStack();
            mainContext.startFragment(new ItineraryBuilderFirstTimeFragment(), "Plan-Itinerary Welcome", null, null, null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Types other than 0 and 1 get null as their view.
        int type = items.get(position).getType();
        switch (type) {
            case 0:
                return getConvertView(context, (ItineraryItem) items.get(position).getItinerary(), position, convertView, parent);

            case 1:
                // Dividers are inflated fresh each time; the date text is the payload's toString.
                convertView = LayoutInflater.from(context).inflate(R.layout.plan_itinerary_builder_divider, null);
                TextView date = convertView.findViewById(R.id.date);
                date.setTextColor(SingleAppConfig.getInstance().colorForKey("plan_item_date"));
                ImageView bar = convertView.findViewById(R.id.break_line);
                if (position == 0) {
                    // no need to show the break line of the first divider
                    bar.setVisibility(View.GONE);
                }
                date.setText(items.get(position).getItinerary().toString());
                break;

            default:
                return null;
        }

        return convertView;
    }

    /**
     * Always inflates a new entry row; position and item are captured by the listeners below, so
     * they stay tied to this bind.
     */
    public View getConvertView(Context context, final ItineraryItem item, final int position, View convertView, ViewGroup parent) {
        convertView = LayoutInflater.from(context).inflate(R.layout.plan_itinerary_item, null);
        final View view = convertView;
        TextView itemTitle = convertView.findViewById(R.id.packing_item);
        itemTitle.setText(item.getName());
        final ImageButton packingIcon = convertView.findViewById(R.id.packing_icon);
        RelativeLayout itemBackground = convertView.findViewById(R.id.message_content);
        final RelativeLayout itemView = itemBackground;

        itemBackground.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_block_background"));
        packingIcon.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("itinerary_item_unfinished_color"));

        TextView remove = convertView.findViewById(R.id.click_remove);
        remove.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        // The remove button gets a fixed width of 100 pixels and fills the row's height.
        remove.setLayoutParams(new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.MATCH_PARENT));
        remove.setTag(Boolean.valueOf(false));
        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The row is hidden at once, then onItemRemove updates the list and the manager.
                view.setVisibility(View.GONE);
                onItemRemove(position);
            }
        });

        // The tag holds the opposite of the finished state so that the forced click below lands on
        // the item's current state. If finished is true, the tag starts false, the click takes the
        // else branch, draws the finished look, sets finished true again and leaves the tag true.
        // After that, each tap flips it.
        packingIcon.setTag(Boolean.valueOf(!item.isFinished()));
        packingIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((Boolean)packingIcon.getTag()).booleanValue()) {
                    packingIcon.setImageResource(R.drawable.icon_unfinished);
                    packingIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.itin_icon_background_unfinished));
                    itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.itin_item_background_unfinished));
                    item.setFinished(false);
                    packingIcon.setTag(false);
                    packingIcon.setContentDescription("Unfinished Itinerary Item Icon: " + item.getName());
                } else {
                    packingIcon.setImageResource(R.drawable.icon_finished);
                    packingIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.itin_icon_background_finished));
                    itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.itin_item_background_finished));
                    item.setFinished(true);
                    packingIcon.setTag(true);
                    packingIcon.setContentDescription("Finished Itinerary Item Icon: " + item.getName());
                }
            }
        });
        // Applies the look for the current state; without this call the row would keep the plain
        // background colors.
        packingIcon.performClick();
        
        return convertView;
    }
}
