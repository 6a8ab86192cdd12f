/*
 * Binds a list of action-history records to RecyclerView rows, inflating history_action_item for
 * each holder and filling its text views from the record at that position. The photo, unit,
 * validation block and rejection reason are shown or hidden per record. Holders are reused across
 * positions and keep whatever visibility the last bind left, so each branch sets visibility both
 * ways. Photos load through a DownloadImg task stored on the holder, so a later bind can cancel
 * it.
 */
package com.renvolia.wecare;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActionListAdapter extends RecyclerView.Adapter<ActionListAdapter.ViewHolder> {

    /**
     * Same list object the caller passed in, not a copy. It may be null, and then the adapter
     * reports zero rows.
     */
    private ArrayList<modelActionList> dataList;
    private Context mContext;
    /**
     * Supplies the base URL that photo paths are appended to.
     */
    private GlobalClass globalClass;

    public ActionListAdapter(ArrayList<modelActionList> mDataArray, Context mContext, GlobalClass globalClass) {
        this.dataList = mDataArray;
        this.mContext = mContext;
        this.globalClass = globalClass;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still lets the layout params resolve against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_action_item, parent, false);
        return(new ViewHolder(view));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.actionDT.setText(dataList.get(position).getActionDT());
        holder.actionName.setText(dataList.get(position).getActionName());
        holder.actionNPK.setText(dataList.get(position).getActionNPK());
        holder.actionDetail.setText(dataList.get(position).getActionDetail());
        // A download still running for the row this holder showed before must not set its photo
        // over this row's.
        if (holder.photoTask != null) holder.photoTask.cancel(true);
        // A null array and an empty array both count as no photo, and the length check keeps index
        // 0 from throwing.
        if (dataList.get(position).getPhoto() != null && dataList.get(position).getPhoto().length > 0){
            // recycled holders may have hidden these views
            holder.photoLabel.setVisibility(View.VISIBLE);
            holder.photo.setVisibility(View.VISIBLE);
            // Only the first entry of the photo array is loaded, appended to the base URL.
            holder.photoTask = new DownloadImg(holder.photo);
            // A new task is created on every bind because an AsyncTask instance can be executed
            // only once.
            holder.photoTask.execute(globalClass.getURL() + dataList.get(position).getPhoto()[0]);

        }else {
            holder.photoLabel.setVisibility(View.GONE);
            holder.photo.setVisibility(View.GONE);
        }

        // Only null hides the unit. An empty string still shows the label with blank text.
        if (dataList.get(position).getUnitCC() != null){
            holder.unitCC.setVisibility(View.VISIBLE);
            holder.unitCCLabel.setVisibility(View.VISIBLE);
            holder.unitCC.setText(dataList.get(position).getUnitCC());
        }else {
            holder.unitCC.setVisibility(View.GONE);
            holder.unitCCLabel.setVisibility(View.GONE);
        }

        // isChecked decides whether the validator's name, NPK and date appear. Within that block,
        // isAccepted false adds the rejection label and reason.
        if (dataList.get(position).isChecked()){
            holder.validateLayout.setVisibility(View.VISIBLE);
            holder.validateName.setText(dataList.get(position).getValidateName());
            holder.validateNPK.setText(dataList.get(position).getValidateNPK());
            holder.validateDT.setText(dataList.get(position).getValidateDT());

            if (!dataList.get(position).isAccepted()){
                holder.rejectLabel.setVisibility(View.VISIBLE);
                holder.rejectReason.setVisibility(View.VISIBLE);
                holder.rejectReason.setText(dataList.get(position).getRejectReason());
            }else {
                holder.rejectLabel.setVisibility(View.GONE);
                holder.rejectReason.setVisibility(View.GONE);
            }

        }else {
            // Only the outer layout is hidden here. The reject views keep their last visibility
            // until the row is next bound as checked.
            holder.validateLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        if (dataList != null){
            return dataList.size();
        }else {
            return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView actionDT, actionName, actionNPK, actionDetail, unitCC, unitCCLabel, photoLabel, validateName, validateNPK, validateDT, rejectReason, rejectLabel;
        private ImageView photo;
        private View validateLayout;
        /**
         * The task currently loading into photo, kept so the next bind can cancel it.
         */
        private DownloadImg photoTask;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            actionNPK = itemView.findViewById(R.id.acthistory_submitnpk);
            actionName = itemView.findViewById(R.id.acthistory_submitname);
            actionDT = itemView.findViewById(R.id.acthistory_submitdate);
            actionDetail = itemView.findViewById(R.id.acthistory_detail);
            unitCCLabel = itemView.findViewById(R.id.acthistory_unitcc_label);
            unitCC = itemView.findViewById(R.id.acthistory_unitcc);
            photoLabel = itemView.findViewById(R.id.acthistory_photo_label);
            photo = itemView.findViewById(R.id.acthistory_photo);
            validateLayout = itemView.findViewById(R.id.acthistory_validateby_layout);
            validateName = itemView.findViewById(R.id.acthistory_validateby_name);
            validateNPK = itemView.findViewById(R.id.acthistory_validateby_npk);
            validateDT = itemView.findViewById(R.id.acthistory_validate_date);
            rejectLabel = itemView.findViewById(R.id.acthistory_reject_label);
            rejectReason = itemView.findViewById(R.id.acthistory_reject_reason);
        }

    }
}
