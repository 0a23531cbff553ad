/*
 * RecyclerView adapter that lists cast receivers by name and IP. It forwards taps on each row's
 * share icon and full-screen icon to a single OnItemClickListener. The caller owns the list and
 * changes it in place, then calls notifyDevicesChanged or one of the updateItem overloads. Those
 * overloads send int or String payloads to the partial bind, which only swaps icons and visibility
 * and leaves the text alone.
 */
package com.ixtavik.bjcastsender.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtavik.bjcastsender.R;
import com.ixtavik.project.sender.BJCastRender;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private static final String TAG = "DeviceAdapter";
    /**
     * Set by setPosition; no other code in this adapter reads it.
     */
    private int key=-1;
    /**
     * Held by reference rather than copied, so edits the caller makes to its list appear here
     * after a notify call.
     */
    private final List<BJCastRender> deviceList;
    private OnItemClickListener mOnItemClickListener;

    public DeviceAdapter(List<BJCastRender> deviceList){
        this.deviceList = deviceList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView devicename;
        ImageView device_image_status ,device_notify_full ;
        TextView deviceip;
        RelativeLayout device_item;
        RelativeLayout include_full;
        ImageView device_image_title;

        public ViewHolder(View view){
            super(view);
            device_item = view.findViewById(R.id.device_item);
            devicename = view.findViewById(R.id.devicename);
            device_image_title = view.findViewById(R.id.device_image_title);
            device_image_status = view.findViewById(R.id.select_device_share);
            deviceip = view.findViewById(R.id.deviceip);
            device_notify_full = view.findViewById(R.id.notify_full);
            include_full = view.findViewById(R.id.include_full);
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){ this.mOnItemClickListener = onItemClickListener; }

    public void setItemClickable(boolean b) {

    }

    public void setPosition(int position) {
        key = position;
    }

    /** Redraws every row after the caller changed the list. */
    public void notifyDevicesChanged() {
        notifyDataSetChanged();
    }

    /** Resets the row's share button and hides its full-screen controls (the payload branch). */
    public void updateItem(int position, int payload) {
        notifyItemChanged(position, payload);
    }

    /** "full" or "notfull" picks the row's full-screen icon (the payload branch). */
    public void updateItem(int position, String payload) {
        notifyItemChanged(position, payload);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_list_2,parent,false);
        ViewHolder holder = new ViewHolder(view);
        // Listeners are attached once per holder, not on every bind. They read the position at tap
        // time with getLayoutPosition, so they stay correct after rows move; that value can be
        // RecyclerView.NO_POSITION while a layout is pending.
        holder.device_image_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    int position = holder.getLayoutPosition();
                    // Both icons call the same callback. The second View argument is the tapped
                    // icon, which is how the listener tells them apart.
                    mOnItemClickListener.onItemClick(holder.itemView,v, position);
                }

            }
        });
        holder.device_notify_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener!=null){
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView,v, position);
                }

            }
        });
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The full bind sets only the text. Icon backgrounds and include_full visibility are
        // changed only in the payload path, so a recycled row keeps the icons it last had.
        BJCastRender device = deviceList.get(position);
        holder.devicename.setText(device.getDeviceName());
        holder.deviceip.setText(device.getIp());
    }

    /**
     * Partial bind. An empty payload list rebinds name and IP. Otherwise only the latest payload
     * counts (updates made while the list is hidden pile up): "full" and "notfull" pick the
     * full-screen icon. Anything else shows the start-share icon and hides the full-screen
     * controls.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()){
            //如果没有payloads，直接刷新整个item
            BJCastRender device = deviceList.get(position);
            holder.devicename.setText(device.getDeviceName());
            holder.deviceip.setText(device.getIp());
        } else{
            // An int payload from updateItem(int, int) is boxed and never equals either string, so
            // it takes the last branch. For example, updateItem(2, 0) sets start_share_2 on row 2
            // and hides its include_full.
            if (payloads.get(payloads.size() - 1)=="full"){
                holder.device_notify_full.setBackgroundResource(R.mipmap.select_full_2);
            }else if (payloads.get(payloads.size() - 1)=="notfull"){
                holder.device_notify_full.setBackgroundResource(R.mipmap.select_not_full_2);
            }else{
                holder.device_image_status.setBackgroundResource(R.mipmap.start_share_2);
                holder.include_full.setVisibility(View.GONE);

            }


        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind method is called for it.
        return deviceList ==null?0: deviceList.size();
    }

    /**
     * view is the row's itemView, v is the icon that was tapped, and position is the layout
     * position at tap time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, View v, int position);

    }
}
