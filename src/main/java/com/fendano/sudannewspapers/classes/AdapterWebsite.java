/*
 * Shows each Website as a row with its newspaper name next to a circle tinted with a color drawn
 * at random from ten color resources. The color is picked again every time getView binds a row.
 * The same website can therefore change color when its row scrolls away and back.
 */
package com.fendano.sudannewspapers.classes;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.fendano.sudannewspapers.R;

import java.util.List;
import java.util.Random;

public class AdapterWebsite extends ArrayAdapter<Website> {

    public AdapterWebsite(@NonNull Context context, List<Website> website) {
        // Resource id 0 is passed because getView inflates list_item itself.
        super(context, 0, website);
    }

    @NonNull
    @Override
    public View getView(int position, View listItemView, @NonNull ViewGroup parent) {
        if (listItemView == null) {
            listItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
        }

        Website currentWebsite = getItem(position);

        TextView website = listItemView.findViewById(R.id.newspaper);
        website.setText(currentWebsite.getNewspaperName());

        TextView textView = listItemView.findViewById(R.id.circle);

        // Assumes the circle view's background is a GradientDrawable; any other background type
        // makes this cast throw ClassCastException.
        GradientDrawable circle = (GradientDrawable) textView.getBackground();
        // getRandomColor returns a color resource id, which ContextCompat resolves to the actual
        // color value for this context.
        int circleColor = ContextCompat.getColor(getContext(), getRandomColor());
        circle.setColor(circleColor);

        return listItemView;
    }

    private int getRandomColor() {
        Random rand = new Random();
        // nextInt(10) yields 0 to 9, so i runs from 1 to 10 and selects color1 through color10
        // with equal chance. For example, nextInt returning 4 gives i = 5 and color5.
        int i = rand.nextInt(10) + 1;

        int color;

        switch (i) {
            case 0:
            case 1: {
                color = R.color.color1;
                break;
            }

            case 2: {
                color = R.color.color2;
                break;
            }

            case 3: {
                color = R.color.color3;
                break;
            }

            case 4: {
                color = R.color.color4;
                break;
            }

            case 5: {
                color = R.color.color5;
                break;
            }

            case 6: {
                color = R.color.color6;
                break;
            }

            case 7: {
                color = R.color.color7;
                break;
            }

            case 8: {
                color = R.color.color8;
                break;
            }

            case 9: {
                color = R.color.color9;
                break;
            }

            case 10: {
                color = R.color.color10;
                break;
            }
            default: {
                color = R.color.colorAccent;
            }
        }

        return color;
    }
}
