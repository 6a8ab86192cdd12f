/*
 * Binds ReportList items to listreport_item rows in a RecyclerView and passes row clicks to the
 * CustomItemClickListener given at construction. The adapter keeps the caller's list reference
 * rather than a copy, so changes to that list show once the adapter is notified.
 */
package com.renvolia.wecare;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.ViewHolder>{
    private ArrayList<ReportList> dataList;
    Context mContext;
    /**
     * Every row click calls it, so it must not be null.
     */
    CustomItemClickListener listener;

    public ReportListAdapter(Context context, ArrayList<ReportList> dataList, CustomItemClickListener itemClickListener){
        this.dataList = dataList;
        mContext = context;
        listener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listreport_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);

        // One click listener per created view; getLayoutPosition is read at click time, so a
        // recycled holder reports its current row rather than the row it was created for.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, viewHolder.getLayoutPosition());
            }
        });

        return viewHolder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView reportIdView, submitDtView, riskCatView, statusView, alertText;
        private ImageView iconStatus;
        private LinearLayout alertLayout;
        public ViewHolder(View v) {
            super(v);

            reportIdView = v.findViewById(R.id.list_report_idlapor);
            submitDtView = v.findViewById(R.id.list_report_dt);
            riskCatView = v.findViewById(R.id.list_report_cat);
            statusView = v.findViewById(R.id.list_report_status);
            iconStatus = v.findViewById(R.id.list_report_ico);
            alertLayout = v.findViewById(R.id.alert_layout);
            alertText = v.findViewById(R.id.alert_text);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Fields come from the item at this position; each ID gets the prefix "ID Lapor : ".
        holder.reportIdView.setText("ID Lapor : "+dataList.get(position).getReportID());
        holder.submitDtView.setText(dataList.get(position).getSubmitDatetime());
        holder.statusView.setText(dataList.get(position).getStatusDesc());
        holder.riskCatView.setText(dataList.get(position).getRiskCategory());
        // The alert row is hidden for every item, so a recycled row never carries it over.
        holder.alertLayout.setVisibility(View.GONE);


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return dataList != null ? dataList.size() : 0;
    }


}
