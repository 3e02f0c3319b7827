/*
 * Holds home-screen and widget appearance settings: flags for background images, animated
 * backgrounds, video, transparency and overlays, the URLs and texts those flags go with, a tile
 * presentation code, an opacity value and several home-screen button settings. Each value sits in
 * a private field behind a getter/setter pair that stores and returns it unchanged, with Java
 * defaults until set: false, 0, 0.0 or null. The flags and their matching URL or text fields are
 * independent. Nothing here requires a URL when its Has flag is true or ignores it when the flag
 * is false, so callers must check both.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * The ScreenConfig is a VO object for screen config details for
 * Guest Express webservice.
 *
 */

public class ScreenConfig extends BaseVO {

	// Variables
	// Components
	private boolean  HasHomescreenBackgroundImage;
	/**
	 * Paired with HasHomescreenBackgroundImage above. The two names are capitalised differently
	 * (Homescreen against HomeScreen), and so are their accessors, which matters when searching.
	 */
	private String  HomeScreenBackgroundImageUrl;
	private boolean  HasLowerLevelBackgroundImage;
	private String  LowerLevelBackgroundImageUrl;
	/**
	 * Stored as a double with no clamping, so any range the caller expects must be checked where
	 * it is used; an unset value reads as 0.0.
	 */
	private double  ImageBackgroundOpacity;
	private boolean  HasTransparentTiles;
	/**
	 * Raw int code with no named values or checks in this class; 0 when unset.
	 */
	private int  TilePresentation;
	private boolean  HasTransparentTitleBar;
	private boolean  HasAnimatedHomeBackground;
	private String  AnimatedHomeBackgroundImageUrl;
	/**
	 * HasWidgetsBackgroundOverlay and HasWidgetsTransparentTitleBar are separate from the
	 * home-screen transparency flags above; setting one group leaves the other at its own value.
	 */
	private boolean  HasWidgetsBackgroundOverlay;
	private boolean  HasWidgetsTransparentTitleBar;
	private boolean  HasHomeBackgroundVideo;
	private boolean  HasWidgetsDisappearingVideoBackground;
	/**
	 * The only boolean here whose getter uses the is prefix (isWidgetsNoMemberLogin); every other
	 * flag is read through get.
	 */
	private boolean  WidgetsNoMemberLogin;

	// Home screen button
	private String  HomeScreenButtonLabel;
	private String  HomeScreenButtonLink;
	/**
	 * All home-screen button settings are typed String, including ones whose names read as yes/no
	 * values or ids, such as DelayedTransition, TargetComponentTypeId and OpenInSystemBrowser. No
	 * conversion happens here, so callers parse the text themselves and must handle null.
	 */
	private String  HomeScreenButtonDelayedTransition;
	private String  HomeScreenButtonTargetComponentTypeId;
	private String  HomeScreenButtonLiveTileType;
	private String  HomeScreenButtonOpenInSystemBrowser;

	private String  AnimatedHomeBackgroundTitle;
	private String  AnimatedHomeBackgroundSubtitle;
	/**
	 * Another button setting kept as a String rather than a boolean, declared apart from the rest
	 * of the button group.
	 */
	private String  HomeScreenButtonGated;
	/**
	 * Paired with HasHomeBackgroundVideo. As with the image URLs, the flag and the URL are set
	 * separately and can disagree.
	 */
	private String  HomeBackgroundVideoUrl;
	/**
	 * Stored as given; an empty or null value reaches the caller unchanged.
	 */
	private String  ToolbarLoggedInLogoUrl;	

	public boolean getHasHomescreenBackgroundImage() {
		return HasHomescreenBackgroundImage;
	}

	public void setHasHomescreenBackgroundImage(boolean hasHomescreenBackgroundImage) {
		this.HasHomescreenBackgroundImage = hasHomescreenBackgroundImage;
	}

	public String getHomeScreenBackgroundImageUrl() {
		return HomeScreenBackgroundImageUrl;
	}

	public void setHomeScreenBackgroundImageUrl(String homeScreenBackgroundImageUrl) {
		this.HomeScreenBackgroundImageUrl = homeScreenBackgroundImageUrl;
	}

	public String getHomeScreenButtonLabel() {
		return HomeScreenButtonLabel;
	}

	public void setHomeScreenButtonLabel(String homeScreenButtonLabel) {
		this.HomeScreenButtonLabel = homeScreenButtonLabel;
	}

	public String getHomeScreenButtonLink() {
		return HomeScreenButtonLink;
	}

	public void setHomeScreenButtonLink(String homeScreenButtonLink) {
		this.HomeScreenButtonLink = homeScreenButtonLink;
	}

	public boolean getHasLowerLevelBackgroundImage() {
		return HasLowerLevelBackgroundImage;
	}

	public void setHasLowerLevelBackgroundImage(boolean hasLowerLevelBackgroundImage) {
		this.HasLowerLevelBackgroundImage = hasLowerLevelBackgroundImage;
	}

	public String getLowerLevelBackgroundImageUrl() {
		return LowerLevelBackgroundImageUrl;
	}

	public void setLowerLevelBackgroundImageUrl(String lowerLevelBackgroundImageUrl) {
		this.LowerLevelBackgroundImageUrl = lowerLevelBackgroundImageUrl;
	}

	public double getImageBackgroundOpacity() {
		return ImageBackgroundOpacity;
	}

	public void setImageBackgroundOpacity(double imageBackgroundOpacity) {
		this.ImageBackgroundOpacity = imageBackgroundOpacity;
	}

	public boolean getHasTransparentTiles() {
		return HasTransparentTiles;
	}

	public void setHasTransparentTiles(boolean hasTransparentTiles) {
		this.HasTransparentTiles = hasTransparentTiles;
	}

	public int getTilePresentation() {
		return TilePresentation;
	}

	public void setTilePresentation(int tilePresentation) {
		this.TilePresentation = tilePresentation;
	}

	public boolean getHasTransparentTitleBar() {
		return HasTransparentTitleBar;
	}

	public void setHasTransparentTitleBar(boolean hasTransparentTitleBar) {
		this.HasTransparentTitleBar = hasTransparentTitleBar;
	}

	public boolean getHasAnimatedHomeBackground() {
		return HasAnimatedHomeBackground;
	}

	public void setHasAnimatedHomeBackground(boolean hasAnimatedHomeBackground) {
		this.HasAnimatedHomeBackground = hasAnimatedHomeBackground;
	}

	public String getAnimatedHomeBackgroundImageUrl() {
		return AnimatedHomeBackgroundImageUrl;
	}

	public void setAnimatedHomeBackgroundImageUrl(String animatedHomeBackgroundImageUrl) {
		this.AnimatedHomeBackgroundImageUrl = animatedHomeBackgroundImageUrl;
	}

	public String getAnimatedHomeBackgroundTitle() {
		return AnimatedHomeBackgroundTitle;
	}

	public void setAnimatedHomeBackgroundTitle(String animatedHomeBackgroundTitle) {
		this.AnimatedHomeBackgroundTitle = animatedHomeBackgroundTitle;
	}

	public String getAnimatedHomeBackgroundSubtitle() {
		return AnimatedHomeBackgroundSubtitle;
	}

	public void setAnimatedHomeBackgroundSubtitle(String animatedHomeBackgroundSubtitle) {
		this.AnimatedHomeBackgroundSubtitle = animatedHomeBackgroundSubtitle;
	}

	public String getHomeScreenButtonGated() {
		return HomeScreenButtonGated;
	}

	public void setHomeScreenButtonGated(String homeScreenButtonGated) {
		this.HomeScreenButtonGated = homeScreenButtonGated;
	}

	public String getHomeScreenButtonDelayedTransition() {
		return HomeScreenButtonDelayedTransition;
	}

	public void setHomeScreenButtonDelayedTransition(String homeScreenButtonDelayedTransition) {
		this.HomeScreenButtonDelayedTransition = homeScreenButtonDelayedTransition;
	}

	public String getHomeScreenButtonTargetComponentTypeId() {
		return HomeScreenButtonTargetComponentTypeId;
	}

	public void setHomeScreenButtonTargetComponentTypeId(String homeScreenButtonTargetComponentTypeId) {
		this.HomeScreenButtonTargetComponentTypeId = homeScreenButtonTargetComponentTypeId;
	}

	public String getHomeScreenButtonLiveTileType() {
		return HomeScreenButtonLiveTileType;
	}

	public void setHomeScreenButtonLiveTileType(String homeScreenButtonLiveTileType) {
		this.HomeScreenButtonLiveTileType = homeScreenButtonLiveTileType;
	}

	public String getHomeScreenButtonOpenInSystemBrowser() {
		return HomeScreenButtonOpenInSystemBrowser;
	}

	public void setHomeScreenButtonOpenInSystemBrowser(String homeScreenButtonOpenInSystemBrowser) {
		this.HomeScreenButtonOpenInSystemBrowser = homeScreenButtonOpenInSystemBrowser;
	}

	public boolean getHasWidgetsBackgroundOverlay() {
		return HasWidgetsBackgroundOverlay;
	}

	public void setHasWidgetsBackgroundOverlay(boolean hasWidgetsBackgroundOverlay) {
		this.HasWidgetsBackgroundOverlay = hasWidgetsBackgroundOverlay;
	}

	public boolean getHasWidgetsTransparentTitleBar() {
		return HasWidgetsTransparentTitleBar;
	}

	public void setHasWidgetsTransparentTitleBar(boolean hasWidgetsTransparentTitleBar) {
		this.HasWidgetsTransparentTitleBar = hasWidgetsTransparentTitleBar;
	}

	public String getToolbarLoggedInLogoUrl() {
		return ToolbarLoggedInLogoUrl;
	}

	public void setToolbarLoggedInLogoUrl(String toolbarLoggedInLogoUrl) {
		this.ToolbarLoggedInLogoUrl = toolbarLoggedInLogoUrl;
	}

	public boolean getHasHomeBackgroundVideo() {
		return HasHomeBackgroundVideo;
	}

	public void setHasHomeBackgroundVideo(boolean hasHomeBackgroundVideo) {
		this.HasHomeBackgroundVideo = hasHomeBackgroundVideo;
	}

	public String getHomeBackgroundVideoUrl() {
		return HomeBackgroundVideoUrl;
	}

	public void setHomeBackgroundVideoUrl(String homeBackgroundVideoUrl) {
		this.HomeBackgroundVideoUrl = homeBackgroundVideoUrl;
	}

	/**
	 * Returns the stored flag only; this class does not relate it to HasHomeBackgroundVideo or
	 * HomeBackgroundVideoUrl.
	 */
	public boolean getHasWidgetsDisappearingVideoBackground() {
		return HasWidgetsDisappearingVideoBackground;
	}

	public void setHasWidgetsDisappearingVideoBackground(boolean hasWidgetsDisappearingVideoBackground) {
		this.HasWidgetsDisappearingVideoBackground = hasWidgetsDisappearingVideoBackground;
	}

	public boolean isWidgetsNoMemberLogin() {
		return WidgetsNoMemberLogin;
	}

	public void setWidgetsNoMemberLogin(boolean widgetsNoMemberLogin) {
		this.WidgetsNoMemberLogin = widgetsNoMemberLogin;
	}

}
