/*
 * Turns a list of Channel objects into list rows, each showing the channel's name and its image
 * loaded by Picasso, reusing recycled rows.
 */
package com.fendano.sudannewspapers.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendano.sudannewspapers.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdapterChannel extends ArrayAdapter<Channel> {
    Context context;

    public AdapterChannel(@NonNull Context context, List<Channel> channel) {
        // Resource id 0 is passed because getView inflates channel_list_item itself instead of
        // letting ArrayAdapter do it.
        super(context, 0, channel);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View listItemView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is. Only a null row is inflated, and parent supplies its
        // layout parameters without attaching it.
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.channel_list_item, parent, false);
        }

        Channel currentChannel = getItem(position);

        TextView channelName = listItemView.findViewById(R.id.newspaper);
        ImageView channelImage = listItemView.findViewById(R.id.imageView);

        channelName.setText(currentChannel.getName());

        // Picasso shows the radio drawable until the image from getImage arrives. Targeting the
        // same ImageView replaces its earlier request, so a recycled row does not end up with the
        // previous channel's image.
        Picasso.get().load(currentChannel.getImage()).placeholder(R.drawable.radio).into(channelImage);

        return listItemView;
    }
}
