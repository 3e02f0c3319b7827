/*
 * Shows the signed-in member's card: reference number, name, photo, club name and a barcode or QR
 * code drawn from the stored member reference. Each resume hides both codes, forces full screen
 * brightness and blocks screenshots. It then either shows a dialog for accounts flagged as
 * non-member, or asks the members API to validate the stored session, member token and reference.
 * Only a response carrying a non-empty member auth token reveals the codes and club info; any
 * other response or a failure logs the member out. onPause undoes the brightness and screenshot
 * settings on the shared activity window.
 */
package com.seltetor.fragments.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Date;

public class MemberCardFragment extends BaseFragment {
	/**
	 * Returned by getScreenName as this screen's name.
	 */
	public static final String	 Tag				  = "Member Card";

	private TextView             titleLabel;
	private SegmentedGroup       segmentedSwitch;
	private LinearLayout         codeView;
	private TextView             memberNumberTitle;
	private TextView             memberNumberLabel;
	private ImageView            barCodeImageView;
	private ImageView            qrCodeImageView;
	private View                 titleSeparator;
	private LinearLayout         clubInfoView;
	private TextView             clubNameLabel;
	private TextView             memberStandingLabel;
	private ImageView            memberPhoto;
	private TextView			 memberNameLabel;

	/**
	 * Cached QR image, built once from the member reference and reused on later segment switches
	 * and resumes; cleared in onCreateView so a new view builds it again.
	 */
	Bitmap                       qrCodeBitmap;

	/**
	 * 0.0f means no brightness has been saved yet. Once a nonzero value is saved, later
	 * setBrightness calls keep it rather than saving the forced 1.0f. Example: at first resume the
	 * window reads -1 (no override), so -1 is saved and 1.0 applied; onPause writes -1 back; the
	 * next resume sees -1, not 0, and skips the read.
	 */
	float						 oldBrightness = 0.0f;

	@Override
	public String getScreenName() { return MemberCardFragment.Tag; }

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		_onAttach(activity);
	}

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		_onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without the container; the returned view is attached by the fragment manager,
		// not here.
		View v = inflater.inflate(R.layout.member_card, null);
		findViews(v);

		qrCodeBitmap = null;

		return v;
	}

	@Override
	public void onPause() {

		// Both window changes made in onResume live on the shared activity window, so without
		// undoing them here every other screen would stay at full brightness with screenshots
		// blocked.
		super.onPause();

		// restore brightness
		restoreBrightness();

		// allow screenshot
		MainActivity.mainActivityInstance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public void onResume() {

		super.onResume();

		// prepare
		barCodeImageView.setVisibility(View.GONE);
		// Both codes stay hidden until validation succeeds, and then only the selected one is
		// shown.
		qrCodeImageView.setVisibility(View.GONE);
		
		// set brightness
		setBrightness();

		// Non-member accounts never reach the validation call, so no progress indicator is shown
		// and no logout can happen; OK leaves this screen.
		if(Utils.getSharePersistentBoolean(MainActivity.mainActivityInstance, "NON_MEMBER_ACCOUNT")) {
			new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
					.setTitle("Member not found")
					.setMessage("We are unable to display a member card as your account is not linked to a member account.")
					.setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
						MainActivity.mainActivityInstance.popBackStack();
						dialog.dismiss();
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		} else {
			checkValidMember();
		}

		// disable screenshot
		MainActivity.mainActivityInstance.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	private void _onAttach(Context context) {

	}

	private void findViews(View parentView) {

		// Binds every view and applies theme colours from SingleAppConfig before any data arrives;
		// the code images are filled only later by generateCode.
		LinearLayout parentViewLinear = (LinearLayout) parentView.findViewById(R.id.member_card_parent);
		parentViewLinear.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));

		segmentedSwitch = (SegmentedGroup) parentView.findViewById(R.id.member_card_segmented_switch);
		segmentedSwitch.setTintColor(SingleAppConfig.getInstance().colorForKey("common_button_background"), SingleAppConfig.getInstance().colorForKey("common_button_text"));
		// Fires on user taps and also when checkValidMember calls check for the QR preference, so
		// the code image always follows the checked segment.
		segmentedSwitch.setOnCheckedChangeListener((group, checkedId) -> {

			RadioButton rbutton = (RadioButton) group.findViewById(checkedId);
			generateCode(rbutton);

		});

		titleLabel = (TextView) parentView.findViewById(R.id.member_card_title_label);
		titleLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		
		codeView = (LinearLayout) parentView.findViewById(R.id.member_card_code_view);

		// corner radius
		GradientDrawable gradientDrawable = new GradientDrawable();
		// Corner radius and stroke width are in pixels, giving a white rounded box with a
		// one-pixel gray border behind the codes.
		gradientDrawable.setCornerRadius(12f);
		gradientDrawable.setColor(Color.WHITE);
		gradientDrawable.setStroke(1, Color.GRAY);
		codeView.setBackground(gradientDrawable);

		barCodeImageView = (ImageView) parentView.findViewById(R.id.member_card_barCode_image);
		qrCodeImageView = (ImageView) parentView.findViewById(R.id.member_card_qrCode_image);
		memberNumberTitle = (TextView) parentView.findViewById(R.id.member_card_member_number_title);
		memberNumberTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		memberNumberLabel = (TextView) parentView.findViewById(R.id.member_card_member_number);
		memberNumberLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
		
		// The member number is filled only for member accounts, matching the dialog path in
		// onResume.
		if(!Utils.getSharePersistentBoolean(MainActivity.mainActivityInstance, "NON_MEMBER_ACCOUNT")){
			memberNumberLabel.setText(Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE"));
		}

		titleSeparator = (View) parentView.findViewById(R.id.member_card_title_separator);
		titleSeparator.setBackgroundColor(Color.GRAY);
		
		clubInfoView = (LinearLayout) parentView.findViewById(R.id.member_card_club_info_view);
		clubNameLabel = (TextView) parentView.findViewById(R.id.member_card_club_name_label);
		clubNameLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		clubNameLabel.setText(SingleAppConfig.getInstance().getHotelName());
		memberStandingLabel = (TextView) parentView.findViewById(R.id.member_card_member_standing_label);
		memberStandingLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));

		memberPhoto = (ImageView) parentView.findViewById(R.id.member_card_member_photo);
		String memberPhotoUrl = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_PHOTO_URL");
		// Photo and name are made visible only when a non-empty value is stored; otherwise they
		// keep the layout's own visibility.
		if(memberPhotoUrl != null && memberPhotoUrl.length() > 0) {
			ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance, memberPhoto, memberPhotoUrl);
			memberPhoto.setVisibility(View.VISIBLE);
		}

		memberNameLabel = (TextView) parentView.findViewById(R.id.member_card_member_name_label);
		memberNameLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_heading"));
		String memberName = Utils.getSharePersistent(MainActivity.mainActivityInstance, "USER_NAME");
		if(memberName != null && memberName.length() > 0) {
			memberNameLabel.setText(memberName);
			memberNameLabel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An id matching neither segment leaves both images unchanged.
	 */
	private void generateCode(RadioButton rbutton) {
		
		switch (rbutton.getId()) {
			case R.id.member_card_barcode_btn:
				generateBarCode();
				break;
				
			case R.id.member_card_qrcode_btn:
				generateQRCode();
				break;
		}
		
	}
	
	/**
	 * Rebuilt on every call, with no cache, as a CODE_128 barcode of the stored member reference
	 * sized from the barcode dimension resources. Any exception during encoding skips the image
	 * update, leaving only the title changed.
	 */
	private void generateBarCode() {
		
		int width, height;
		BitMatrix bitMatrix;
		
		qrCodeImageView.setVisibility(View.GONE);
		titleLabel.setText("Present barcode to scan.");
		MultiFormatWriter writer = new MultiFormatWriter();
		width = (int) getResources().getDimension(R.dimen.barcode_imageview_width);
		height = (int) getResources().getDimension(R.dimen.barcode_imageview_height);
		
		try {
			bitMatrix = writer.encode(Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE"), BarcodeFormat.CODE_128, width, height);
			// RGB_565 is enough because only black and white are written; i walks columns and j
			// walks rows of the requested size.
			Bitmap qr_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					qr_bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK
							: Color.WHITE);
				}
			}
			
			barCodeImageView.setImageBitmap(qr_bitmap);
			barCodeImageView.setVisibility(View.VISIBLE);
			
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Only the first call encodes; later calls reuse qrCodeBitmap. The bitmap takes the matrix's
	 * own width and height rather than the requested dimensions, and any exception skips showing
	 * the image.
	 */
	private void generateQRCode() {
		
		int width, height;
		BitMatrix bitMatrix;
		
		barCodeImageView.setVisibility(View.GONE);
		titleLabel.setText("Present QR Code to scan.");
		width = (int) getResources().getDimension(R.dimen.qrcode_imageview_width);
		height = (int) getResources().getDimension(R.dimen.qrcode_imageview_height);
		
		try {

			if (qrCodeBitmap == null) {
				QRCodeWriter writer = new QRCodeWriter();
				bitMatrix = writer.encode(Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE"), BarcodeFormat.QR_CODE, width, height);
				int bitmapWidth = bitMatrix.getWidth();
				int bitmapHeight = bitMatrix.getHeight();
				int[] pixels = new int[bitmapWidth * bitmapHeight];
				for (int y = 0; y < bitmapHeight; y++) {
					// Row-major layout: with a matrix width of 300, module (5, 2) lands at index
					// 2*300+5 = 605, which setPixels then reads with a stride of bitmapWidth.
					int offset = y * bitmapWidth;
					for (int x = 0; x < bitmapWidth; x++) {
						pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
					}
				}
				qrCodeBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
				qrCodeBitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
			}

			qrCodeImageView.setImageBitmap(qrCodeBitmap);
			qrCodeImageView.setVisibility(View.VISIBLE);
			
		} catch (Exception ex) {

		}
	}

	private void setBrightness() {

		WindowManager.LayoutParams layoutParams = MainActivity.mainActivityInstance.getWindow().getAttributes();

		// Saving only while the value is still 0.0f keeps a second resume from capturing the
		// forced 1.0f as the value to restore.
		if (oldBrightness == 0.0f) {
			oldBrightness = layoutParams.screenBrightness;
		}
		// 1.0f is the maximum brightness override for this window.
		layoutParams.screenBrightness = 1.0f;
		MainActivity.mainActivityInstance.getWindow().setAttributes(layoutParams);
	}
	
	private void restoreBrightness() {
		
		WindowManager.LayoutParams layoutParams =  MainActivity.mainActivityInstance.getWindow().getAttributes();
		// Writes back whatever setBrightness saved, including -1, which hands brightness back to
		// the system.
		layoutParams.screenBrightness = oldBrightness;
		MainActivity.mainActivityInstance.getWindow().setAttributes(layoutParams);
		
	}

	/**
	 * Shows a progress indicator, then sends the stored session token, member auth token and
	 * member reference to memberValidate. Both callbacks close the indicator first, and every path
	 * except a token-bearing success ends in memberLogout.
	 */
	private void checkValidMember() {

		Progresser.show(MainActivity.mainActivityInstance, "");

		// session
		String session = Utils.getSharePersistent(MainActivity.mainActivityInstance, "TOKEN");
		String memberAuthToken = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
		String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");

		DefaultHttpCallback httpCallback = new DefaultHttpCallback() {

			@Override
			public void onSuccess(ModelResult result) {


				Progresser.close();

				MemberInfo memberInfo = (MemberInfo) result.getObj();
				if (memberInfo != null) {
					if (memberInfo.getMemberAuthToken() != null && !memberInfo.getMemberAuthToken().isEmpty()) {
						// The response can arrive after the fragment is detached; views are then
						// not touched, and since this check comes after the token test, no logout
						// happens either.
						if (!isAdded())
							return;

						// With the hide flag set only today's date in MM/dd/yyyy is shown;
						// otherwise it follows the "Member in Good Standing as of " prefix.
						String memberCardDescription = memberInfo.getMemberCardHideDescription() ? "" : "Member in Good Standing as of ";
						memberStandingLabel.setText(memberCardDescription + DateUtils.getDateString(new Date(), "MM/dd/yyyy"));

						// Both images are shown here, and generateCode then hides whichever one is
						// not selected.
						barCodeImageView.setVisibility(View.VISIBLE);
						qrCodeImageView.setVisibility(View.VISIBLE);
						clubInfoView.setVisibility(View.VISIBLE);

						RadioButton mRadioButton;

						// prefer have QRCode or not
						if(memberInfo.getMemberCardPreferQRCode()){
							// override
							segmentedSwitch.check(R.id.member_card_qrcode_btn);
						}

						// -1 means no segment is checked, so without a QR preference or an earlier
						// tap the barcode is the default. When the preference just checked the QR
						// segment, the listener has already drawn it, and this second call reuses
						// the cached bitmap.
						if (segmentedSwitch.getCheckedRadioButtonId() != -1) {
							mRadioButton = (RadioButton) segmentedSwitch.findViewById(segmentedSwitch.getCheckedRadioButtonId());
							generateCode(mRadioButton);
						} else {
							generateBarCode();
						}

						// Returning here keeps a valid member from falling through to the logout
						// below.
						return;
					}
				}

				// invalid, auto logout
				memberLogout();
			}

			@Override
			public void onFailure(int errorCode, String errorDesc) {

				Progresser.close();

				// failed
				memberLogout();
			}
		};

		// api client
		MembersAPI apiClient = new MembersAPI(MainActivity.mainActivityInstance);
		apiClient.memberValidate(session, memberAuthToken, memberReference, httpCallback);
	}

	/**
	 * Hands the activity a menu item whose link target is the login route, so its memberLogout can
	 * send the user to login.
	 */
	private void memberLogout() {

		MenuItem loginMenuItem = new MenuItem();
		loginMenuItem.setLinkTarget("/login");
		MainActivity.mainActivityInstance.memberLogout(loginMenuItem);
	}
}
