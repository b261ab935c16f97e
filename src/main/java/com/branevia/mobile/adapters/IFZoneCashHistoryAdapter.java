/*
 * Shows an array of ZoneCash transactions as rows with the amount, the transaction type in
 * parentheses coloured by direction, the date, and the balance after the transaction. isDebited
 * decides whether the row shows the charged amount with the debit label and colour, or the
 * credited amount with the credit label and colour.
 */
package com.branevia.mobile.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ZoneCashHistory;
import com.branevia.mobile.utils.ui.ViewUtils;

public class IFZoneCashHistoryAdapter extends ArrayAdapter<ZoneCashHistory> {

    private LayoutInflater inf;
    /**
     * Kept so getCount can report zero rows for a null array.
     */
    private ZoneCashHistory[] histories;

    public IFZoneCashHistoryAdapter(Context context, ZoneCashHistory[] histories){
        super(context,R.layout.zc_history_item, histories);
        this.histories = histories;
        // The inflater is looked up once here instead of on every getView call.
        this.inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if(convertView == null) {
            view = inf.inflate(R.layout.zc_history_item, parent, false);
        }else{
            view = convertView;
        }

        ZoneCashHistory history = this.getItem(position);

        // amount field
        TextView amt = (TextView) view.findViewById(R.id.zc_transaction_amount);

        // type field
        TextView type = (TextView) view.findViewById(R.id.zc_transaction_type);

        // date field
        TextView transactionDate = (TextView) view.findViewById(R.id.zc_transaction_date);

        TextView balanceAmt = (TextView) view.findViewById(R.id.zc_balance_amt);

        // A debit shows the charged cents, and any other record shows the credited cents. Either
        // way the label string X is wrapped as "(X)".
        if(history.isDebited()){
            amt.setText(ViewUtils.getDollarsFromCents(history.getChargedAmtInCents()));
            type.setText(String.format("(%1$s)", StringUtil.getString(R.string.zch_header_debit)));
            type.setTextColor(ContextCompat.getColor(getContext(), R.color.if_zc_debit));
        }else{
            amt.setText(ViewUtils.getDollarsFromCents(history.getCreditedAmtInCents()));
            type.setText(String.format("(%1$s)", StringUtil.getString(R.string.zch_header_credit)));
            type.setTextColor(ContextCompat.getColor(getContext(), R.color.if_zc_credit));
        }

        transactionDate.setText(history.getTransactionDate());

        // Shows the balance after this transaction, formatted from cents.
        balanceAmt.setText(ViewUtils.getDollarsFromCents(history.getNewBalanceInCents()));

        return view;
    }

    @Override
    public int getCount(){
        return histories == null ? 0 : histories.length;
    }
}
