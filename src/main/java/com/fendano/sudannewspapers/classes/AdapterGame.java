/*
 * Builds list rows for Game objects. Each row shows the game's name, its description and an image
 * fetched by Picasso, and recycled rows are reused rather than inflated again.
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

public class AdapterGame extends ArrayAdapter<Game> {
    Context context;

    public AdapterGame(@NonNull Context context, List<Game> game) {
        // Resource id 0 is passed because getView inflates game_list_item itself.
        super(context, 0, game);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View listItemView, @NonNull ViewGroup parent) {
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.game_list_item, parent, false);
        }

        Game currentGame = getItem(position);

        // The name goes into the view with id newspaper, the same id the other adapters use for
        // their row title.
        TextView gameName = listItemView.findViewById(R.id.newspaper);
        TextView gameDescription = listItemView.findViewById(R.id.description);
        ImageView gameImage = listItemView.findViewById(R.id.imageView);

        gameName.setText(currentGame.getName());
        gameDescription.setText(currentGame.getDescription());

        // Unlike AdapterChannel, no placeholder drawable is given while the image loads.
        Picasso.get().load(currentGame.getImage()).into(gameImage);

        return listItemView;
    }
}
