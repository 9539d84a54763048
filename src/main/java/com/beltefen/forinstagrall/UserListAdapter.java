/*
 * Binds each DataObject in the shared list to a row_user row and loads the profile picture with
 * Glide. The overlay belongs to the host screen, which passes in the large ImageView, its
 * container and the name TextView. A picture tap fills and shows those views. A row tap is
 * forwarded to the optional MyClickListener with the holder's current position. The list is read
 * live, so the host must notify the adapter after changing it.
 */
package com.beltefen.forinstagrall;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Lists users with their profile picture and name. Tapping a row calls the click listener;
 * tapping a picture shows it large in the overlay, with the name under it.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserHolder> {

    private final Context context;
    private final ArrayList<DataObject> list;
    private final ImageView bigImage;
    private final View overlay;
    private final TextView nameText;
    /**
     * Optional; row taps are ignored while it is null.
     */
    private MyClickListener myClickListener;

    public interface MyClickListener {
        void onItemClick(int position, View v);
    }

    public UserListAdapter(Context context, ArrayList<DataObject> list, ImageView bigImage, View overlay, TextView nameText) {
        this.context = context;
        this.list = list;
        this.bigImage = bigImage;
        this.overlay = overlay;
        this.nameText = nameText;
    }

    public void setOnItemClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(context).inflate(R.layout.row_user, parent, false));
    }

    @Override
    public void onBindViewHolder(final UserHolder holder, int position) {
        // Each bind installs fresh listeners that capture this user, so a recycled row never keeps
        // a previous user's data.
        final DataObject user = list.get(position);
        holder.txtUser.setText(user.getmUsername());
        Glide.with(context).load(user.getmProfilePic()).into(holder.imgUser);
        holder.imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture's own click listener takes the tap, so tapping the picture opens the
                // overlay instead of triggering the row click.
                Glide.with(context).load(user.getmProfilePic()).into(bigImage);
                nameText.setText(user.getmUsername());
                overlay.setVisibility(View.VISIBLE);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myClickListener != null) {
                    // Uses getAdapterPosition rather than the bound position, so the index stays
                    // correct after items shift; it is NO_POSITION (-1) while a layout update is
                    // pending.
                    myClickListener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's size live, so it matches what the host last notified.
        return list.size();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView imgUser;
        final TextView txtUser;

        UserHolder(View itemView) {
            super(itemView);
            imgUser = (ImageView) itemView.findViewById(R.id.img_user);
            txtUser = (TextView) itemView.findViewById(R.id.txt_user);
        }
    }
}
