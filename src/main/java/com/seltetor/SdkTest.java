package com.seltetor;

import android.content.Context;
import android.util.Log;

import com.seltetor.models.BrandingItem;
import com.seltetor.models.CallResult;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.WelcomeContent;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PageContentAPI;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.sdk.WeatherAPI;

import java.util.List;

public class SdkTest {
    public static void testHomeMenuItems(final Context context){
        new AppComponentsAPI(context).homeMenuItems(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                for (MenuItem item : (List<MenuItem>)result.getList()){
                    Log.d("item", item.getIcon());
                }
            }
        });
    }

    public static void testExploreMenuItems(final Context context){
        new AppComponentsAPI(context).exploreMenuItems(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                for (MenuItem item : (List<MenuItem>)result.getList()){
                    Log.d("item", item.getIcon());
                }
            }
        });
    }

    public static void testToolbarItems(final Context context){
        new AppComponentsAPI(context).toolbarItems(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                for (MenuItem item : (List<MenuItem>)result.getList()){
                    Log.d("item", item.getIcon());
                }
            }
        });
    }

    public static void testSettingsItems(final Context context){
        new AppComponentsAPI(context).settingsItems(false, new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                for (MenuItem item : (List<MenuItem>)result.getList()){
                    Log.e("settings", item.getIcon());
                }
            }
        });
    }

    public static void testWelcomeScreenContent(final Context context){
        new AppComponentsAPI(context).welcomeScreenContent(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                for (WelcomeContent item : (List<WelcomeContent>)result.getList()){
                    Log.d("item", item.getContent());
                }
            }
        });
    }

    public static void testBrandingItems(final Context context){
        new AppComponentsAPI(context).brandingItems(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                BrandingItem item = (BrandingItem)result.getObj();
                Log.d("logo", item.getHomepageHeaderLogo());
                Log.d("logo", item.getFooterBranding());
            }
        });
    }

    public static void testExternalPageLinks(final Context context){
        new AppComponentsAPI(context).externalPageLinks(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                ExternalPageLink item = (ExternalPageLink)result.getObj();
                Log.d("RoomEngine", item.getRoomEngine());
                Log.d("GolfEngine", item.getGolfEngine());
                Log.d("Registration", item.getRegistration());
            }
        });
    }

    public static void testLogin(final Context context){
        new MembersAPI(context).login("tester@mail.example", "PASSWORD_PLACEHOLDER", new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                MemberInfo item = (MemberInfo)result.getObj();
                Log.d("Token", item.getMemberToken());
                Log.d("Name", item.getMemberName());
            }
        });
    }

    public static void testLogout(final Context context){
        new MembersAPI(context).logout("ABCD1234", new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                CallResult item = (CallResult)result.getObj();
                Log.d("success", String.valueOf(item.isSuccess()));
                Log.d("message", item.getMessage());
            }
        });
    }

    public static void testMemberDetails(final Context context){
        new MembersAPI(context).memberDetails("ABCD1234", new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
                MemberInfo item = (MemberInfo)result.getObj();
                Log.d("Name", item.getMemberName());
            }
        });
    }

    public static void testMessagesGet(final Context context){
        new MembersAPI(context).getMessages("ABCD1234", new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testMessagesDelete(final Context context){
        new MembersAPI(context).deleteMessage("ABCD1234", 5, new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testWeather(final Context context){
        new WeatherAPI(context).weather(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testAmenities(final Context context){
        new PropertyAPI(context).amenities(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testDataBasic(final Context context){
        new PropertyAPI(context).dataBasic(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testData(final Context context){
        new PropertyAPI(context).data(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testAccommodations(final Context context){
        new PageContentAPI(context).accommodations(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testAccommodationFilters(final Context context){
        new PageContentAPI(context).accommodationFilters(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testAccommodationDetails(final Context context){
        new PageContentAPI(context).accommodationDetails(1, new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testHotelOffers(final Context context){
        new PageContentAPI(context).offers(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testDiscounts(final Context context){
        new PageContentAPI(context).discounts(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testEvents(final Context context){
        new PageContentAPI(context).events(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testListingData(final Context context){
        new PageContentAPI(context).localInfoListingData("Shopping", 1, new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }

    public static void testReservationList(final Context context){
        new ReservationsAPI(context).reservationList("ABCD1234", "", "", new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result) {
            }
        });
    }
}
