/*
 * Shows a reservation's folio charges in a list with charge and payment subtotals, and can export
 * them as a one- or multi-page PDF that is then handed to a viewer app. getData first loads the
 * property's basic info and only on success requests the charges, using the confirmation number
 * and last name from the stored reservation lookup. Both results are kept in fields: folioCharges
 * feeds the list adapter, the on-screen subtotals and the PDF table, while propertyBasicInfo feeds
 * the PDF header and footer. The PDF is built off the UI thread by CreatePdfTask, which calls
 * createPdfFile and then openPdf, so the export button should only be used after the charges have
 * arrived.
 */
package com.seltetor.fragments.folio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.seltetor.R;
import com.seltetor.adapters.FolioChargesListAdapter;
import com.seltetor.adapters.FolioChargesListAdapterItem;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.FolioCharge;
import com.seltetor.models.FolioChargesResult;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.FolioChargesAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that fetches, lists and exports folio charges; the layout references from onCreateView
 * are reused by updateFolioCharges when the API data arrives.
 */
public class FolioChargesListFragment extends BaseFragment {
	public static final String Tag = "Folio Charges List";
	protected Activity mActivity;
	private ListView list;
	private FolioChargesListAdapter adapter;
	private RelativeLayout folioChargesSubtotals1;
	private RelativeLayout folioChargesSubtotals2;
	private TextView folioChargesSubtotalChargedLabel;
	private TextView folioChargesSubtotalChargedContent;
	private TextView folioChargesSubtitalPaidLabel;
	private TextView folioChargesSubtotalPaidContent;
	private TextView downloadPdfButton;
	/**
	 * Set by the charges callback in getData and read by updateFolioCharges and createPdfFile; it
	 * stays null until that callback runs.
	 */
	List<FolioCharge> folioCharges;
	/**
	 * Set by the property callback in getData before the charges request starts; createPdfFile and
	 * drawFooter check it for null and fall back to no header or a placeholder footer.
	 */
	PropertyBasicInfo propertyBasicInfo;
	/**
	 * Shared currency formatter for the on-screen subtotals and every amount in the PDF,
	 * configured once per view creation.
	 */
	private NumberFormat numberFormatter;

	public String getScreenName() {
		return Tag;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		// Starts from the default locale's currency format; when the configured currency maps to
		// "£" the UK locale format replaces it, otherwise only the currency symbol inside the
		// default format is swapped.
		numberFormatter = NumberFormat.getCurrencyInstance();
		if (Utils.getCurrencySymbol(SingleAppConfig.getInstance().getCurrency()).equalsIgnoreCase("£"))
			numberFormatter = NumberFormat.getCurrencyInstance(Locale.UK);
		else if (numberFormatter instanceof DecimalFormat) {
			// The symbols object is edited and then set back, because changes to the returned copy
			// have no effect until setDecimalFormatSymbols applies them.
			DecimalFormatSymbols formatSymbols = ((DecimalFormat) numberFormatter).getDecimalFormatSymbols();
			formatSymbols.setCurrencySymbol(Utils.getCurrencySymbol(SingleAppConfig.getInstance().getCurrency()));
			((DecimalFormat) numberFormatter).setDecimalFormatSymbols(formatSymbols);
		}
		View view = inflater.inflate(R.layout.folio_charges_list, container, false);
		list = (ListView) view.findViewById(R.id.folioCharges_list);
		// The adapter is built with mActivity, which onAttach sets before the fragment lifecycle
		// reaches onCreateView.
		adapter = new FolioChargesListAdapter(mActivity);
		list.setAdapter(adapter);
		folioChargesSubtotals1 = (RelativeLayout) view.findViewById(R.id.folio_charges_subtotals_1);
		// Both subtotal bars, their labels and the export button take their colours from the app
		// config keys so they match the themed buttons elsewhere.
		folioChargesSubtotals1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		folioChargesSubtotals2 = (RelativeLayout) view.findViewById(R.id.folio_charges_subtotals_2);
		folioChargesSubtotals2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		folioChargesSubtotalChargedLabel = (TextView) view.findViewById(R.id.folio_charges_subtotal_charged_label);
		folioChargesSubtotalChargedLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		folioChargesSubtotalChargedLabel.setText("Charges");
		folioChargesSubtotalChargedContent = (TextView) view.findViewById(R.id.folio_charges_subtotal_charged_content);
		folioChargesSubtotalChargedContent.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		folioChargesSubtitalPaidLabel = (TextView) view.findViewById(R.id.folio_charges_subtotal_paid_label);
		folioChargesSubtitalPaidLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		folioChargesSubtitalPaidLabel.setText("Payments");
		folioChargesSubtotalPaidContent = (TextView) view.findViewById(R.id.folio_charges_subtotal_paid_content);
		folioChargesSubtotalPaidContent.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		// Sets Download PDF button attributes
		downloadPdfButton = (TextView) view.findViewById(R.id.download_pdf_button);
		downloadPdfButton.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
		downloadPdfButton.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
		// Tapping the button starts a fresh CreatePdfTask each time; an AsyncTask instance can
		// only be executed once.
		downloadPdfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Build the PDF in the background
				new CreatePdfTask().execute();
			}
		});

		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as a field so the API objects, dialogs, toasts and PDF code have a context even
		// inside callbacks.
		mActivity = activity;
	}
	
	@Override
	protected void updateUi() {
		
	}
	
	@Override
	protected void getData() {
		// NOTE: Makes parent API call
		Progresser.show(getActivity(), getString(R.string.prompt_getting_data));
		// Read once here so the inner charges callback can use the same confirmation number and
		// last name the call was started with.
		final ReservationLookupData lookup = Utils.GetExistingReservationLookup(getActivity());
		
		// Outer request: property info must load first, and the charges request is only issued
		// from its success callback.
		PropertyAPI api = new PropertyAPI(mActivity);
		DefaultHttpCallback callback = new DefaultHttpCallback() {
			@Override
			public void onSuccess(ModelResult result) {
				// Stored before the charges request so the PDF header and footer have the property
				// data later.
				propertyBasicInfo = (PropertyBasicInfo) result.getObj();
				final FolioChargesAPI api = new FolioChargesAPI(mActivity);
				DefaultHttpCallback callback = new DefaultHttpCallback() {
					@Override
					public void onSuccess(ModelResult result) {
						// The progress dialog opened at the top of getData is closed here on
						// success of the second request, or in the outer onFailure if the first
						// request fails.
						Progresser.close();
						FolioChargesResult foliochargesresult = (FolioChargesResult)result.getObj();
						// Replaces any earlier result; updateFolioCharges is called before the
						// empty check so the subtotals show zero amounts even when the list is
						// empty.
						folioCharges = foliochargesresult.getFolioCharges();
						updateFolioCharges();
						// A null or empty charge list shows a non-cancelable alert whose only
						// button pops this fragment off the back stack.
						if (folioCharges == null || folioCharges.size() == 0) {
							// If there are no charges for the reservation, then inform the user
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, android.R.style.Theme_Material_Dialog_Alert);
							builder.setCancelable(false);
							builder.setTitle("").setMessage("No charges for reservation")
									.setPositiveButton("BACK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											MainActivity.mainActivityInstance.popBackStack();
										}
									})
									.setIcon(android.R.drawable.ic_dialog_alert).show();
						}
					}
					
					@Override
					public void onFailure(int statusCode, String errorMsg) {
						super.onFailure(statusCode, errorMsg);
					}
				};
				// Charges are looked up by the reservation's confirmation number and last name.
				api.getFolioCharges(lookup.getConfirmationNumber(), lookup.getLastName(), callback);
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				Progresser.close();
				super.onFailure(statusCode, errorMsg);
			}
		};
		// The property data may come from a cache, so the charges request can follow quickly.
		api.dataBasicWithCache(callback);
	}
	
	/**
	 * Rebuilds the adapter items from folioCharges and sums amounts charged and paid in one pass;
	 * for charges of 40 and 60 and one payment of 100, the bars show the formatter's rendering of
	 * 100 and 100.
	 */
	private void updateFolioCharges() {
		// NOTE: Method to populate the ListView with dynamic data from API
		double folioChargesSubtotalChargedDB = 0;
		double folioChargesSubtotalPaidDB = 0;
		if (folioCharges != null) {
			// Builds one list item per charge
			adapter.folioChargesListAdapterItems = new ArrayList<FolioChargesListAdapterItem>();
			for (FolioCharge foliocharge: folioCharges) {
				adapter.folioChargesListAdapterItems.add(new FolioChargesListAdapterItem(foliocharge));
				folioChargesSubtotalChargedDB += foliocharge.getAmountCharged();
				folioChargesSubtotalPaidDB += foliocharge.getAmountPaid();
			}
			// Without this notification the ListView would keep showing the previous item set.
			adapter.notifyDataSetChanged(); // Refreshes the adapter with new values
			// Make the totals and button visible when there is data
			folioChargesSubtotals1.setVisibility(View.VISIBLE);
			folioChargesSubtotals2.setVisibility(View.VISIBLE);
			downloadPdfButton.setVisibility(View.VISIBLE);
		} else {
			// Hide the button when there is no data
			downloadPdfButton.setVisibility(View.GONE);
		}
		// Populates the subtotal labels
		folioChargesSubtotalChargedContent.setText(numberFormatter.format(folioChargesSubtotalChargedDB));
		folioChargesSubtotalPaidContent.setText(numberFormatter.format(folioChargesSubtotalPaidDB));
	}

	// Creates the PDF in the background
	private class CreatePdfTask extends AsyncTask<Void, Void, File> {
		/**
		 * Holds any failure from the background thread so onPostExecute, which runs on the UI
		 * thread, can report it.
		 */
		private Exception exception;

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts.
			Progresser.show(mActivity, "Creating PDF...");
		}

		@Override
		protected File doInBackground(Void... voids) {
			try {
				// Runs off the UI thread; any exception is captured rather than thrown so the task
				// always reaches onPostExecute.
				return createPdfFile();
			} catch (Exception e) {
				exception = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(File pdfFile) {
			// The progress dialog is closed first so the toast and viewer are not hidden behind
			// it.
			Progresser.close();

			// A captured exception takes priority over the returned file; a null file without an
			// exception gets its own message.
			if (exception != null) {
				Toast.makeText(mActivity, "Error creating PDF: " + exception.getMessage(), Toast.LENGTH_LONG).show();
				exception.printStackTrace();
			} else if (pdfFile != null) {
				Toast.makeText(mActivity, "PDF saved to Downloads folder", Toast.LENGTH_LONG).show();
				openPdf(pdfFile);
			} else {
				Toast.makeText(mActivity, "Failed to create PDF", Toast.LENGTH_LONG).show();
			}
		}
	}

	// Method to create PDF
	private File createPdfFile() throws Exception {
		// Draws the folio onto one or more pages and writes the document to a timestamped file in
		// the app cache directory, returning that file; pages are added whenever the next block
		// would pass the lower content limit.
		PdfDocument document = new PdfDocument();

		// Page size in PDF points, the standard A4 portrait size of 595 by 842.
		int pageWidth = 595;
		int pageHeight = 842;
		// Lowest y that content may reach on a page; the footer text is drawn 20 points below it,
		// at 802.
		int backMargin = 782;

		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
		PdfDocument.Page page = document.startPage(pageInfo);

		Canvas canvas = page.getCanvas();

		// Paints used for the text elements of the folio details of the reservation
		Paint titlePaint = new Paint();
		titlePaint.setTextSize(24);
		titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		titlePaint.setColor(Color.BLACK);

		Paint headerPaint = new Paint();
		headerPaint.setTextSize(16);
		headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		headerPaint.setColor(Color.BLACK);

		Paint boldTextPaint = new Paint();
		boldTextPaint.setTextSize(12);
		boldTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		boldTextPaint.setColor(Color.BLACK);

		Paint textPaint = new Paint();
		textPaint.setTextSize(10);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setColor(Color.BLACK);

		Paint linePaint = new Paint();
		linePaint.setColor(Color.GRAY);

		Paint headerBgPaint = new Paint();
		headerBgPaint.setColor(Color.rgb(230, 230, 230));

		Paint rowBgPaint = new Paint();
		rowBgPaint.setColor(Color.rgb(250, 250, 250));

		// yPosition is the running vertical cursor (text baseline or box top) and is reset to
		// margin, 40, on each new page.
		int yPosition = 60;
		int margin = 40;

		// Property info header
		if (propertyBasicInfo != null && propertyBasicInfo.getName() != null && !propertyBasicInfo.getName().isEmpty()) {
			String propertyName = propertyBasicInfo.getName();
			Paint propertyNamePaint = new Paint();
			propertyNamePaint.setTextSize(20);
			propertyNamePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			propertyNamePaint.setColor(Color.BLACK);
			Rect propertyNameBounds = new Rect();
			propertyNamePaint.getTextBounds(propertyName, 0, propertyName.length(), propertyNameBounds);
			// Centres the property name: a name 195 points wide gives x = (595 - 195) / 2 = 200.
			int propertyNameX = (pageWidth - propertyNameBounds.width()) / 2;
			canvas.drawText(propertyName, propertyNameX, yPosition, propertyNamePaint);
			yPosition += 30;
		}

		// The guest name and email on the left and the reservation details on the right both start
		// from the same y and grow independently.
		int textYPosition = yPosition;

		ReservationLookupData reservation = Utils.GetExistingReservationLookup(mActivity);
		// The name line is drawn only when a last name exists; the first name is prefixed only if
		// it is also present.
		if (reservation != null && reservation.getLastName() != null && !reservation.getLastName().isEmpty()) {
			String name = reservation.getLastName();
			if (reservation.getFirstName() != null && !reservation.getFirstName().isEmpty()) {
				name = reservation.getFirstName() + " " + reservation.getLastName();
			}
			canvas.drawText(name, margin, textYPosition, boldTextPaint);
			textYPosition += 15;
		}

		if (reservation != null && reservation.getEmail() != null && !reservation.getEmail().isEmpty()) {
			canvas.drawText(reservation.getEmail(), margin, textYPosition, textPaint);
			textYPosition += 15;
		}

		// Right column labels
		int rightColumnX = 345;  // Starting position for labels
		float rightColumnValueX;   // This will be calculated dynamically

		// Calculate the maximum label width to set a consistent column layout
		String[] labels = {"Room No:", "Arrival:", "Departure:", "Conf. No:"};
		Rect tempBounds = new Rect();
		// The widest label sets one shared colon position, so all values line up in a single
		// column whatever label is drawn.
		float maxLabelWidth = 0;
		for (String label : labels) {
			textPaint.getTextBounds(label, 0, label.length(), tempBounds);
			maxLabelWidth = Math.max(maxLabelWidth, tempBounds.width());
		}

		// Add padding between label and colon
		int colonPadding = 5;
		// Colon x is 345 plus the widest label width plus 5, and values start 15 points further
		// right.
		float colonX = rightColumnX + maxLabelWidth + colonPadding;

		// Add padding between colon and value
		int valuePadding = 15;
		rightColumnValueX = colonX + valuePadding;

		// Each detail row below is drawn only if its value is non-null and non-empty, and each
		// drawn row moves this cursor down 15.
		int rightColumnYPosition = yPosition;

		if (reservation != null && reservation.getRoomNumber() != null && !reservation.getRoomNumber().isEmpty()) {
			canvas.drawText("Room No", rightColumnX, rightColumnYPosition, textPaint);
			canvas.drawText(":", colonX, rightColumnYPosition, textPaint);
			canvas.drawText(reservation.getRoomNumber(), rightColumnValueX, rightColumnYPosition, textPaint);
			rightColumnYPosition += 15;
		}

		if (reservation != null && reservation.getArrivalDate() != null && !reservation.getArrivalDate().isEmpty()) {
			canvas.drawText("Arrival", rightColumnX, rightColumnYPosition, textPaint);
			canvas.drawText(":", colonX, rightColumnYPosition, textPaint);
			canvas.drawText(reservation.getArrivalDate(), rightColumnValueX, rightColumnYPosition, textPaint);
			rightColumnYPosition += 15;
		}

		if (reservation != null && reservation.getDepartureDate() != null && !reservation.getDepartureDate().isEmpty()) {
			canvas.drawText("Departure", rightColumnX, rightColumnYPosition, textPaint);
			canvas.drawText(":", colonX, rightColumnYPosition, textPaint);
			canvas.drawText(reservation.getDepartureDate(), rightColumnValueX, rightColumnYPosition, textPaint);
			rightColumnYPosition += 15;
		}

		if (reservation != null && reservation.getConfirmationNumber() != null && !reservation.getConfirmationNumber().isEmpty()) {
			canvas.drawText("Conf. No", rightColumnX, rightColumnYPosition, textPaint);
			canvas.drawText(":", colonX, rightColumnYPosition, textPaint);
			canvas.drawText(reservation.getConfirmationNumber(), rightColumnValueX, rightColumnYPosition, textPaint);
			rightColumnYPosition += 15;
		}

		// The table starts below whichever column ends lower; with name and email the left column
		// reaches 120, giving 160, while four right rows reach 150, giving 170, so the table
		// starts at 170.
		yPosition = Math.max(textYPosition + 40, rightColumnYPosition + 20);

		// Table column positions
		int col1X = margin;    // Date column
		int col2X = 140;     // Description column
		int col3X = 440;     // Charges column

		// Needs room for the 25-point header row below the limit; if it does not fit, the current
		// page gets its footer and the table starts at the top margin of a new page.
		if (yPosition + 25 > backMargin) {
			// Start a new page if the table header does not fit
			drawFooter(canvas, backMargin, pageWidth, textPaint, boldTextPaint);
			document.finishPage(page);
			page = document.startPage(pageInfo);
			canvas = page.getCanvas();
			yPosition = margin;
		}

		// Top of the table on the current page
		int tableTop = yPosition;

		// Header row background
		canvas.drawRect(margin, yPosition, pageWidth - margin, yPosition + 25, headerBgPaint);

		// Header text
		canvas.drawText("Date", col1X + 5, yPosition + 17, boldTextPaint);
		// Column text sits 5 points right of each column edge, with the baseline 17 points below
		// the row top.
		canvas.drawText("Description", col2X + 5, yPosition + 17, boldTextPaint);
		canvas.drawText("Charges", col3X + 5, yPosition + 17, boldTextPaint);

		// Table border Paint
		Paint borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(0.5f);

		// Moves the cursor to the top of the first data row; tableTop still marks the header row
		// for the border drawing.
		yPosition += 25;

		// Charges data rows with alignment
		double chargedTotal = 0;
		double paidTotal = 0;

		if (folioCharges != null) {
			for (int i = 0; i < folioCharges.size(); i++) {
				// Before each 25-point row, checks whether it would pass the limit; if so the
				// current page's table is closed with borders and a footer, and a new page repeats
				// the header at the top margin.
				if (yPosition + 25 > backMargin) {
					// tableTop + 25 is passed because drawTableBorders subtracts 25 to reach the
					// header row's top edge.
					drawTableBorders(canvas, margin, tableTop + 25, yPosition, col2X, col3X, pageWidth, borderPaint);
					drawFooter(canvas, backMargin, pageWidth, textPaint, boldTextPaint);
					document.finishPage(page);
					page = document.startPage(pageInfo);
					canvas = page.getCanvas();
					yPosition = margin;
					// Resetting tableTop makes the next page's borders start at its own header
					// instead of the previous page's.
					tableTop = margin;

					// Header row background
					canvas.drawRect(margin, yPosition, pageWidth - margin, yPosition + 25, headerBgPaint);

					// Header text
					canvas.drawText("Date", col1X + 5, yPosition + 17, boldTextPaint);
					canvas.drawText("Description", col2X + 5, yPosition + 17, boldTextPaint);
					canvas.drawText("Charges", col3X + 5, yPosition + 17, boldTextPaint);

					yPosition += 25;
				}

				FolioCharge charge = folioCharges.get(i);

				// Alternate row background
				if (i % 2 == 1) {
					// Odd-indexed rows get the light background, giving alternating shading; the
					// index runs across pages, so shading continues without restarting.
					canvas.drawRect(margin, yPosition, pageWidth - margin, yPosition + 25, rowBgPaint);
				}

				// Date column
				String dateStr = "";
				try {
					// Normalize the charge date to MM/DD/YYYY
					if (charge.getDate() != null) {
						// The date is taken as its string form and reshaped to MM/DD/YYYY when it
						// matches one of the handled layouts; anything else is printed as it is.
						dateStr = charge.getDate().toString();

						// Check for common date formats and properly format them to MM/DD/YYYY
						if (dateStr.matches("\\d{2}/\\d{2}/\\d{4}")) {
							// Already in MM/DD/YYYY format, no need to change
						} else if (dateStr.contains("T")) {
							// ISO date-time: keep the date part and convert to MM/DD/YYYY
							String[] parts = dateStr.split("T");
							// An ISO date-time such as YYYY-MM-DDThh:mm:ss keeps only the part
							// before T, and a three-part date is then reordered to MM/DD/YYYY.
							dateStr = parts[0];
							String[] dateParts = dateStr.split("-");
							if (dateParts.length == 3) {
								// Convert from YYYY-MM-DD to MM/DD/YYYY
								dateStr = dateParts[1] + "/" + dateParts[2] + "/" + dateParts[0];
							}
						} else if (dateStr.contains("-")) {
							// Handle possible YYYY-MM-DD format
							String[] dateParts = dateStr.split("-");
							// A dash-separated value without a time part is reordered only when it
							// has exactly three parts; otherwise the date cell is left blank.
							if (dateParts.length == 3) {
								// Convert from YYYY-MM-DD to MM/DD/YYYY
								dateStr = dateParts[1] + "/" + dateParts[2] + "/" + dateParts[0];
							} else {
								// Reaches this branch only for values with a dash but not three
								// parts.
								dateStr = "";
							}
						} else if (dateStr.contains(" ")) {
							// Handle format with space: keep the part before it
							dateStr = dateStr.split(" ")[0];
							// Format if it's YYYY-MM-DD
							if (dateStr.contains("-")) {
								String[] dateParts = dateStr.split("-");
								if (dateParts.length == 3) {
									dateStr = dateParts[1] + "/" + dateParts[2] + "/" + dateParts[0];
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure while reshaping blanks the date cell so one bad value never
					// stops the PDF.
					dateStr = "";
				}
				canvas.drawText(dateStr, col1X + 5, yPosition + 17, textPaint);

				// Description column
				String description = charge.getDescription() != null ? charge.getDescription() : "";
				// Descriptions over 45 characters are cut to 42 plus "...", so the drawn text is
				// at most 45 characters long.
				if (description.length() > 45) {
					description = description.substring(0, 42) + "...";
				}
				canvas.drawText(description, col2X + 5, yPosition + 17, textPaint);

				// Charges column
				String amountCharged = charge.getAmountCharged() > 0 ? numberFormatter.format(charge.getAmountCharged()) : "--";
				// Only amounts above zero are formatted; zero or negative charged amounts, such as
				// payment rows, show "--".
				canvas.drawText(amountCharged, col3X + 5, yPosition + 17, textPaint);

				yPosition += 25;
			}
		}
		// Close the table
		drawTableBorders(canvas, margin, tableTop + 25, yPosition, col2X, col3X, pageWidth, borderPaint);
		// Leaves a 30-point gap between the table's bottom border and the subtotal box.
		yPosition += 30;

		// The subtotal box needs 100 points (80 for the box plus spacing); if that would pass the
		// limit, it moves to a new page.
		if (yPosition + 100 > backMargin) {
			drawFooter(canvas, backMargin, pageWidth, textPaint, boldTextPaint);
			document.finishPage(page);
			page = document.startPage(pageInfo);
			canvas = page.getCanvas();
			yPosition = margin;
		}

		// The box lines up with the right column of reservation details at x = 345 and spans 200
		// points.
		int subtotalsWidth = 200;
		int subtotalsX = rightColumnX;

		// Filled background drawn first, so the text and the outline drawn afterwards appear on
		// top of it.
		canvas.drawRect(subtotalsX, yPosition, subtotalsX + subtotalsWidth, yPosition + 80, headerBgPaint);

		// Calculate totals
		if (folioCharges != null) {
			// Totals are summed again from folioCharges instead of reusing the on-screen
			// subtotals.
			for (FolioCharge charge : folioCharges) {
				chargedTotal += charge.getAmountCharged();
				paidTotal += charge.getAmountPaid();
			}
		}
		double balanceTotal = chargedTotal + paidTotal;

		canvas.drawText("Total Charges:", subtotalsX + 10, yPosition + 20, boldTextPaint);
		String totalChargesStr = numberFormatter.format(chargedTotal);
		Rect totalChargesBounds = new Rect();
		boldTextPaint.getTextBounds(totalChargesStr, 0, totalChargesStr.length(), totalChargesBounds);
		// Values are right-aligned inside the box: x = 345 + 200 - 10 - text width, so a 60-point
		// value starts at 475.
		canvas.drawText(totalChargesStr, subtotalsX + subtotalsWidth - 10 - totalChargesBounds.width(),
				yPosition + 20, boldTextPaint);

		canvas.drawText("Total Credits:", subtotalsX + 10, yPosition + 40, boldTextPaint);
		String totalCreditsStr = numberFormatter.format(paidTotal);
		Rect totalCreditsBounds = new Rect();
		boldTextPaint.getTextBounds(totalCreditsStr, 0, totalCreditsStr.length(), totalCreditsBounds);
		canvas.drawText(totalCreditsStr, subtotalsX + subtotalsWidth - 10 - totalCreditsBounds.width(),
				yPosition + 40, boldTextPaint);

		canvas.drawText("Balance:", subtotalsX + 10, yPosition + 60, boldTextPaint);
		String balanceStr = numberFormatter.format(balanceTotal);
		Rect balanceBounds = new Rect();
		boldTextPaint.getTextBounds(balanceStr, 0, balanceStr.length(), balanceBounds);
		canvas.drawText(balanceStr, subtotalsX + subtotalsWidth - 10 - balanceBounds.width(),
				yPosition + 60, boldTextPaint);

		Paint solidBorderPaint = new Paint();
		solidBorderPaint.setColor(Color.BLACK);
		solidBorderPaint.setStyle(Paint.Style.STROKE);
		solidBorderPaint.setStrokeWidth(1);
		canvas.drawRect(subtotalsX, yPosition, subtotalsX + subtotalsWidth, yPosition + 80, solidBorderPaint);

		yPosition += 100;

		// The signature line needs 60 points below the cursor; otherwise it moves to a new page.
		if (yPosition + 60 > backMargin) {
			drawFooter(canvas, backMargin, pageWidth, textPaint, boldTextPaint);
			document.finishPage(page);
			page = document.startPage(pageInfo);
			canvas = page.getCanvas();
			yPosition = margin;
		}

		// The label sits at the left margin and the line, from x = 150 to 340, runs 3 points below
		// the label's baseline.
		canvas.drawText("Guest Signature:", margin, yPosition + 32, boldTextPaint);

		Paint signatureLinePaint = new Paint();
		signatureLinePaint.setColor(Color.BLACK);
		signatureLinePaint.setStrokeWidth(0.5f);

		int signatureLineStart = 150;
		int signatureLineEnd = signatureLineStart + 190;
		canvas.drawLine(signatureLineStart, yPosition + 35, signatureLineEnd, yPosition + 35, signatureLinePaint);

		// The final page also gets the footer, so every page of the document carries it.
		drawFooter(canvas, backMargin, pageWidth, textPaint, boldTextPaint);

		document.finishPage(page);

		// Each export writes a new file named with the current time in milliseconds, so earlier
		// exports are not overwritten.
		File cacheDir = mActivity.getCacheDir();
		String fileName = "folio_charges_" + System.currentTimeMillis() + ".pdf";
		File pdfFile = new File(cacheDir, fileName);

		// The document is written only after its last page is finished; PdfDocument does not allow
		// writing while a page is still open.
		FileOutputStream fos = new FileOutputStream(pdfFile);
		document.writeTo(fos);
		fos.close();
		// Releases the native resources held by the PdfDocument after the bytes are on disk.
		document.close();

		return pdfFile;
	}

	// Helper method to draw table borders
	private void drawTableBorders(Canvas canvas, int startX, int startY, int endY, int col2X, int col3X, int pageWidth, Paint paint) {
		// Main frame
		canvas.drawLine(startX, startY - 25, startX, endY, paint); // Left edge
		// All vertical lines run from the header's top (startY - 25) to endY, so the header row
		// and data rows share one frame.
		canvas.drawLine(col2X, startY - 25, col2X, endY, paint); // Description separator
		canvas.drawLine(col3X, startY - 25, col3X, endY, paint); // Charges separator
		canvas.drawLine(pageWidth - startX, startY - 25, pageWidth - startX, endY, paint); // Right edge

		// Horizontal lines
		canvas.drawLine(startX, startY - 25, pageWidth - startX, startY - 25, paint); // Top border
		// This line separates the header row from the first data row; individual data rows get no
		// separating lines.
		canvas.drawLine(startX, startY, pageWidth - startX, startY, paint); // Below header
		canvas.drawLine(startX, endY, pageWidth - startX, endY, paint); // Bottom border
	}

	// Helper method to draw footer
	private void drawFooter(Canvas canvas, int backMargin, int pageWidth, Paint textPaint, Paint boldTextPaint) {
		// Display hotel info at the bottom of the PDF
		if (propertyBasicInfo != null) {
			// Joins the address parts with ", " and then the phone and email with " | "; city and
			// state are only added when an address is present.
			StringBuilder footerText = new StringBuilder();

			// Add address info
			if (propertyBasicInfo.getAddress() != null && !propertyBasicInfo.getAddress().isEmpty()) {
				footerText.append(propertyBasicInfo.getAddress());

				if (propertyBasicInfo.getCity() != null && !propertyBasicInfo.getCity().isEmpty()) {
					footerText.append(", ").append(propertyBasicInfo.getCity());
				}

				if (propertyBasicInfo.getState() != null && !propertyBasicInfo.getState().isEmpty()) {
					footerText.append(", ").append(propertyBasicInfo.getState());
				}
			}

			// Add phone and email info
			if (propertyBasicInfo.getPhone() != null && !propertyBasicInfo.getPhone().isEmpty()) {
				// The separator is added only when text already exists, so the footer never starts
				// with " | ".
				if (footerText.length() > 0) {
					footerText.append(" | ");
				}
				footerText.append(propertyBasicInfo.getPhone());
			}

			if (propertyBasicInfo.getEmail() != null && !propertyBasicInfo.getEmail().isEmpty()) {
				if (footerText.length() > 0) {
					footerText.append(" | ");
				}
				footerText.append(propertyBasicInfo.getEmail());
			}

			// Draw footer text if there's content
			if (footerText.length() > 0) {
				// A copy of the text paint is used so changing the colour to gray leaves the body
				// text paint black.
				String address = footerText.toString();
				Paint addressPaint = new Paint(textPaint);
				addressPaint.setColor(Color.GRAY);

				// Center the text
				Rect textBounds = new Rect();
				addressPaint.getTextBounds(address, 0, address.length(), textBounds);
				// Centred the same way as the property name, using the measured width of the whole
				// footer string.
				int textX = (pageWidth - textBounds.width()) / 2;

				// Footer baseline sits 20 points below the content limit, inside the space kept
				// free at the bottom of every page.
				canvas.drawText(address, textX, backMargin + 20, addressPaint);
			}
		} else {
			// Use default footer if no property info available
			String footerText = "Hotel Address | Phone | Email";
			Paint footerPaint = new Paint(textPaint);
			footerPaint.setColor(Color.GRAY);

			Rect textBounds = new Rect();
			footerPaint.getTextBounds(footerText, 0, footerText.length(), textBounds);
			int textX = (pageWidth - textBounds.width()) / 2;

			canvas.drawText(footerText, textX, backMargin + 20, footerPaint);
		}
	}

	/**
	 * Exposes the cached PDF through the app's FileProvider and asks the system to open it with a
	 * PDF viewer.
	 */
	private void openPdf(File pdfFile) {
		Uri uri = FileProvider.getUriForFile(mActivity,
				"com.guestexpressjonasclubapp.pinevalleycountryclub.files.fileprovider",
				pdfFile);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// The read grant lets the receiving app open the content URI, since the file itself lives
		// in this app's private cache.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			// The plain intent is started when some activity can handle it; otherwise a chooser is
			// tried, and a toast is shown if neither resolves or if starting throws.
			if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
				startActivity(intent);
			} else {
				// No PDF viewer found, create a chooser
				Intent chooser = Intent.createChooser(intent, "Open PDF with...");
				if (chooser.resolveActivity(mActivity.getPackageManager()) != null) {
					startActivity(chooser);
				} else {
					// If even the chooser fails, inform the user
					Toast.makeText(mActivity,
							"PDF saved. No PDF viewer found to open it.",
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (Exception e) {
			// Catches any exception during PDF opening
			Toast.makeText(mActivity,
					"PDF saved. No PDF viewer found to open it.",
					Toast.LENGTH_LONG).show();
		}
	}
}
