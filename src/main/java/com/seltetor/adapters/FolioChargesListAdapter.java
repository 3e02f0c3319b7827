/*
 * Lists folio charges in a ListView, one inflated row per charge, with fields for description,
 * transaction number, date, amounts paid and charged, unit and folio number. Callers fill the
 * public folioChargesListAdapterItems list, and getCount and getItem read from it. getView builds
 * a currency formatter from the configured currency's symbol, then gives every text view the
 * body_content color.
 */
package com.seltetor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.FolioCharge;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolioChargesListAdapter extends BaseAdapter {
    private Context mContext;

    /**
     * Public and mutable; the adapter never notifies itself, so callers call notifyDataSetChanged
     * after changing this list.
     */
    public List<FolioChargesListAdapterItem> folioChargesListAdapterItems;

    public FolioChargesListAdapter(Context c){
        mContext = c;
        folioChargesListAdapterItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return folioChargesListAdapterItems.size();
    }

    @Override
    public Object getItem(int position) {
        return folioChargesListAdapterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolioChargesListAdapterItem item = (FolioChargesListAdapterItem) this.getItem(position);

        // A new row is inflated on every call; the convertView passed in is replaced, never
        // reused.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.folio_charges_list_item, null);

        FolioCharge folioCharge = item.getFolioCharge();

        // Starts from the default locale's currency format, then adjusts it to the configured
        // symbol.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        String symbol = Utils.getCurrencySymbol(SingleAppConfig.getInstance().getCurrency());
        // A pound symbol switches to the UK format as a whole, with its own symbol and separators.
        if (symbol.equalsIgnoreCase("£")) {
            currencyFormatter = NumberFormat.getCurrencyInstance(Locale.UK); // Pound sign
        } else if (currencyFormatter instanceof DecimalFormat) {
            DecimalFormatSymbols formatSymbols = ((DecimalFormat) currencyFormatter).getDecimalFormatSymbols();
            // getDecimalFormatSymbols returns a copy, so the edited symbols must be set back on
            // the formatter to take effect.
            formatSymbols.setCurrencySymbol(symbol);
            ((DecimalFormat) currencyFormatter).setDecimalFormatSymbols(formatSymbols);
        }

        GDTextView description = convertView.findViewById(R.id.folio_charge_description);
        description.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        description.setText(folioCharge.getDescription());

        GDTextView transactionNumberLabel = convertView.findViewById(R.id.folio_charge_transaction_number_label);
        transactionNumberLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // Labels are fixed English strings, not resources.
        transactionNumberLabel.setText("Transaction Number");

        GDTextView transactionNumberContent = convertView.findViewById(R.id.folio_charge_transaction_number_content);
        transactionNumberContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        transactionNumberContent.setText(folioCharge.getTransactionNumber());

        GDTextView dateLabel = convertView.findViewById(R.id.folio_charge_date_label);
        dateLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        dateLabel.setText("Date");

        GDTextView dateContent = convertView.findViewById(R.id.folio_charge_date_content);
        dateContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        dateContent.setText(folioCharge.getDate());

        GDTextView amountPaidLabel = convertView.findViewById(R.id.folio_charge_amountPaid_label);
        amountPaidLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        amountPaidLabel.setText("Amount Paid");

        GDTextView amountPaidContent = convertView.findViewById(R.id.folio_charge_amountPaid_content);
        amountPaidContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // Only amounts above zero are formatted; zero or a negative amount shows "--", so 0.0
        // gives "--" and 12.5 gives a currency string.
        if (folioCharge.getAmountPaid() > 0) {
            amountPaidContent.setText(currencyFormatter.format(folioCharge.getAmountPaid()));
        } else {
            amountPaidContent.setText("--");
        }

        GDTextView amountChargedLabel = convertView.findViewById(R.id.folio_charge_amountCharged_label);
        amountChargedLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        amountChargedLabel.setText("Amount Charged");

        GDTextView amountChargedContent = convertView.findViewById(R.id.folio_charge_amountCharged_content);
        amountChargedContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        // Same rule as the amount paid: above zero is formatted, otherwise "--".
        if (folioCharge.getAmountCharged() > 0) {
            amountChargedContent.setText(currencyFormatter.format(folioCharge.getAmountCharged()));
        } else {
            amountChargedContent.setText("--");
        }

        GDTextView unitLabel = convertView.findViewById(R.id.folio_charge_unit_label);
        unitLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        unitLabel.setText("Unit");

        GDTextView unitContent = convertView.findViewById(R.id.folio_charge_unit_content);
        unitContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        unitContent.setText(folioCharge.getUnit());

        GDTextView folioNumberLabel = convertView.findViewById(R.id.folio_charge_folioNumber_label);
        folioNumberLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        folioNumberLabel.setText("Folio Number");

        GDTextView folioNumberContent = convertView.findViewById(R.id.folio_charge_folioNumber_content);
        folioNumberContent.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
        folioNumberContent.setText(folioCharge.getFolioNumber());

        return convertView;
    }
}
