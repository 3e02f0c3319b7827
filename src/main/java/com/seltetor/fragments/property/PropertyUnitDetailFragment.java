/*
 * Shows the details of one accommodation unit: its name, a description with bulleted attributes,
 * an assembled address, and an image flipper, plus buttons to book, map, get directions and share.
 * The unit comes from the fragment arguments in onCreate. onCreateView applies the screen theme
 * and title bar and then calls findViews, which looks up and colours the views. updateUi writes
 * into those views, so it relies on onCreateView having run first. getData marks the data as
 * fetched and calls updateUi, and onClick acts on the button that was pressed, chosen by its view
 * id.
 */
package com.seltetor.fragments.property;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.models.AccommodationUnit;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.FlipperView;
import com.seltetor.widgets.GDTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

@SuppressWarnings("deprecation")
public class PropertyUnitDetailFragment extends PropertyBaseFragment implements View.OnClickListener
{
    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Property-Accomodation Detail";
    private View book;
    private View map;
    private View directions;
    private View share;
    private FlipperView flipper;
    private TextView aName;
    private TextView aDes;
    private TextView aAddress;
    private GDTextView accomName;

    /**
     * Read from the arguments in onCreate. updateUi does nothing while it is null, but onClick
     * reads it without a check.
     */
    private AccommodationUnit unit;
    /*-----------------Theme---------------------------*/
    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    private MainActivity mainActivity;

	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
        // The caller must store the unit under the key "unit". A value of another type fails this
        // cast.
        unit = (AccommodationUnit) getArguments().getSerializable("unit");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup view, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the view is returned unattached for the fragment host to
        // add.
        View layout = inflater.inflate(R.layout.f_property_accomodation_details, null);
        /*-----------------Theme---------------------------*/
        mainActivity = (MainActivity) getActivity();
        mainLayout = mainActivity.getMainLayout();
        // Must be assigned before findViews on the next lines, because findViews reads
        // getHasTransparentTiles from it.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "PropertyUnitDetailFragment");

        ((MainActivity) getActivity()).setTitleBar(true, true, SingleAppConfig.getInstance().getHotelName(), "", "PropertyUnitDetailFragment", null);
        findViews(layout);

        // Runs after findViews because share is only set there. The button stays visible only when
        // this persisted flag is true.
        boolean isShowAccommodationsShareButton = Utils.getSharePersistentBoolean(getActivity(), "SHOW_ACCOMMODATIONS_SHARE_BUTTON");
        if(!isShowAccommodationsShareButton){
            share.setVisibility(View.GONE);
        }
        return layout;
    }
    
    private void findViews(View layout)
    {
        flipper=(FlipperView)layout.findViewById(R.id.flipper);
       

        /*-----------------btn bg Color---------------------------*/
        book = layout.findViewById(R.id.book_now);
        // All four buttons get the same common_button_background colour and this fragment as their
        // listener; onClick tells them apart by id.
        book.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        book.setOnClickListener(this);

        map = layout.findViewById(R.id.accommodations_view_map);
        map.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        map.setOnClickListener(this);
        directions = layout.findViewById(R.id.accommodations_view_directions);
        directions.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        directions.setOnClickListener(this);
        share = layout.findViewById(R.id.accommodations_share);
        share.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        share.setOnClickListener(this);

        aName = (TextView) layout.findViewById(R.id.accomodation_name);
        aDes = (TextView) layout.findViewById(R.id.detail_content);
        /* font colours  */
        aDes.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        aAddress = (TextView) layout.findViewById(R.id.unit_address);
        aAddress.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // Uses the same id as aName, so the heading colour set here and the text set in updateUi
        // land on one view.
        accomName = (GDTextView) layout.findViewById(R.id.accomodation_name);
        accomName.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
        ((TextView) layout.findViewById(R.id.property_accom_details_text_1)).setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

        
        // Comes after the setBackgroundColor calls because it changes the alpha of the backgrounds
        // they set, making all four buttons equally translucent.
        if(screenConfig.getHasTransparentTiles()) {
            int mOpacity = mainActivity.getTransparentTilesOpacity();
            book.getBackground().setAlpha(mOpacity);
            map.getBackground().setAlpha(mOpacity);
            directions.getBackground().setAlpha(mOpacity);
            share.getBackground().setAlpha(mOpacity);
        }
    }

    @Override
    protected void getData()
    {
        // No request is made: the unit already arrived in the arguments, so the flag is set and
        // the views are filled at once.
        dataGetted = true;
        updateUi();
    }

    @Override
    protected void updateUi()
    {
        if (unit != null)
        {
            aName.setText(unit.getRoomNo());

            String des = unit.getUnitDescription();
            List<AccommodationUnit.UnitAttribute> uas = unit.getUnitAttributes();

            // The description is built as HTML. Attributes are appended as bullets, after two line
            // breaks when there is existing text. For example, "Sea view" with attributes WiFi and
            // Pool becomes "Sea view<br><br>&bull; WiFi<br>&bull; Pool<br>". An empty description
            // starts directly with the bullets.
            if (uas != null && !uas.isEmpty())
            {
                if(des.length() > 0) des = des + "<br><br>";
                for (AccommodationUnit.UnitAttribute ua : unit.getUnitAttributes())
                {
                    des += String.format("&bull; %s<br>", ua.getAttributeName());
                }
            }

            // The one-argument fromHtml is deprecated, which the class-level SuppressWarnings
            // covers.
            aDes.setText(Html.fromHtml(des));

            String address = unit.getAddress1();

            // The second address line is added on its own line only when it is non-null and
            // non-empty.
            if (unit.getAddress2() != null && unit.getAddress2().length() > 0)
            {
                address += "\n" + unit.getAddress2();
            }

            // The city line is added only when all four parts are non-empty, joined by commas
            // without spaces, e.g. "Austin,TX,78701,USA". If any one part is empty, the whole line
            // is left out.
            if (unit.getCity().length() > 0 && unit.getState().length() > 0 && unit.getZipCode().length() > 0 && unit.getCountry().length() > 0)
            {
                address += "\n" + unit.getCity() + "," + unit.getState() + "," + unit.getZipCode() + "," + unit.getCountry();
            }

            // The view is made visible only when some address text exists; otherwise it keeps the
            // visibility set in the layout.
            if (address.length() > 0)
            {
                aAddress.setText(address);
                aAddress.setVisibility(View.VISIBLE);
            }

            List<AccommodationUnit.UnitImage> unitImages = unit.getUnitImages();
            if (unitImages != null && !unitImages.isEmpty())
            {
                // Each image gets a full-size, centre-cropped ImageView that is added to the
                // flipper before its image loads asynchronously into it.
                for (AccommodationUnit.UnitImage image : unitImages)
                {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    flipper.addFlipperView(imageView);
                    displayImage(image.getUnitImageUrl(), imageView);
                }

                flipper.setVisibility(View.VISIBLE);
            }
            else
            {
                flipper.setVisibility(View.GONE);
            }
        }
    }

    private void displayImage(String imageUrl, ImageView imageView)
    {
        // Caches on disk and shows image_not_available for an empty URL or a failed load. RGB_565
        // uses 2 bytes per pixel instead of the 4 used by ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).showImageForEmptyUri(R.drawable.image_not_available).showImageOnFail(R.drawable.image_not_available).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
    }
    
    @Override
    public void onClick(View arg0)
    {
        MainActivity ma = (MainActivity) getActivity();
        switch (arg0.getId())
        {
        case R.id.book_now:
            // The booking URL opens inside the app in CustomPageLinkFragment rather than in an
            // external browser.
            String url = unit.getBookUrl();
            CustomPageLinkFragment cplf = new CustomPageLinkFragment(0, url);
            ma.startFragment(cplf, "Custom-From Link", null, null, null);
            break;
        case R.id.accommodations_view_map:
            String mapaddr = String.format("http://maps.google.com/maps?q=%s,%s,%s,%s", unit.getAddress1(), unit.getCity(), unit.getState(), unit.getZipCode());
            Intent mapintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapaddr));
            mapintent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(mapintent);
            break;
        case R.id.accommodations_view_directions:
            // Same as the map case, but the daddr parameter makes the address the destination of a
            // directions request.
            String directionaddr = String.format("http://maps.google.com/maps?daddr=%s,%s,%s,%s", unit.getAddress1(), unit.getCity(), unit.getState(), unit.getZipCode());
            Intent diintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionaddr));
            diintent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(diintent);
            break;
        case R.id.accommodations_share:
            // Shares under the content type "Units", identified by the unit's room type id and
            // unit id.
            ma.ShareData("Units", unit.getRoomTypeId(), unit.getUnitId());
            break;
        default:
            break;
        }
    }

	@Override
	public String getScreenName() {
		return Tag;
	}
}
