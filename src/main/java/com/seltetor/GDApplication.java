package com.seltetor;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class GDApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback {

	@Override
	public void onCreate() {
		super.onCreate();

		GlobalUtils.getScreenInfo(this);
		initImageLoader();
		getAppComponents();
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
	}

	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
	}

	private void getAppComponents() {
		AppComponentsAPI appComponents = new AppComponentsAPI(this);
		appComponents.getAppComponents();
	}

	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		ImageLoader.getInstance().init(config);
	}
}
