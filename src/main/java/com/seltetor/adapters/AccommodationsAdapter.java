package com.seltetor.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.property.PropertyAccomodationDetailFragment;
import com.seltetor.fragments.property.PropertyUnitDetailFragment;
import com.seltetor.fragments.property.PropertyUnitsFragment;
import com.seltetor.models.Accommodation;
import com.seltetor.models.AccommodationUnit;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;

import java.util.List;

public class AccommodationsAdapter extends ListViewAdapter<Accommodation> {

	public AccommodationsAdapter(Context context) {
		super(context);
	}
	
	public void setFilter(List<Integer> items) {
		if (items != null) {
			int size = this.items.size();
			
			for (int i = 0; i < size; i++) {
				int id = this.items.get(i).getAccommodationID();

				if (!items.contains(id)) {
					this.items.remove(i);
					i--;
					size--;
				}
			}
			
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView tvName;

        if (convertView == null) {
            RelativeLayout mainLayout = ((MainActivity) context).getMainLayout();
            ScreenConfig config = Utils.applyScreenSettings((MainActivity) context, mainLayout, "PropertyAccomodationFragment");

            view = LayoutInflater.from(context).inflate(R.layout.property_item_accommodation, null);
            View v = view.findViewById(R.id.property_item_layout);
            v.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_block_background"));
            TextView tv = (TextView) view.findViewById(R.id.right_arrow);
            tv.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodations_cell_arrow"));
            tvName = (TextView) view.findViewById(R.id.accomodation_name);
            tvName.setTextColor(SingleAppConfig.getInstance().colorForKey("accommodations_btn_right_arrow"));

            if (config.getHasTransparentTiles()) {
                int opacity = ((MainActivity) context).getTransparentTilesOpacity();
                v.getBackground().setAlpha(opacity);
            }

            view.setTag(tvName);
        } else {
            view = convertView;
            tvName = (TextView) view.getTag();
        }
		final Accommodation item = items.get(position);
        tvName.setText(item.getAccommodationName());

		final int id = item.getAccommodationID();
        view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				
				if (!item.getUnits().isEmpty()) {
					if (item.getUnits().size() == 1) {
						extras.putSerializable("unit", (AccommodationUnit) item.getUnits().get(0));
						((MainActivity) context).startFragment(new PropertyUnitDetailFragment(), "Property-Accomodation Detail", null, extras, null);
					} else {
						extras.putSerializable("accommodation", item);
						((MainActivity) context).startFragment(new PropertyUnitsFragment(), "Property-Accomodation Detail", null, extras, null);
					}
				} else {
					extras.putInt("accommodationId", id);
					((MainActivity) context).startFragment(new PropertyAccomodationDetailFragment(), "Property-Accomodation Detail", null, extras, null);
				}
			}
		});

		return view;
	}

}
