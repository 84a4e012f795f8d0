package com.galrator.cloudeftpossdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Renders MenuItem rows: text from a string resource and an optional icon.
 */
class MenuAdapter extends ArrayAdapter<MenuItem>
{
    /**
     * Initializes and creates the menu adapter.
     * @param context App context
     * @param resource Layout resource
     * @param textViewResourceId Id of the TextView within the layout
     * @param objects Array containing a list of menu items
     */
    public MenuAdapter(Context context, int resource, int textViewResourceId, ArrayList<MenuItem> objects)
    {
        super(context, resource, textViewResourceId, objects);
        // Kept so getView can read items by position.
        this.objects = objects;
    }

    /**
     * Sets up each item in the menu adapter
     * @param position Row position in the menu.
     * @param convertView View being drawn
     * @param parent Parent view group
     * @return The row view for the menu item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        ViewHolder holder;

        // Inflates only when no recycled row is given. The holder is cached in the row's tag for
        // reuse.
        if (row == null)
        {
            LayoutInflater inflater = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // With a null parent, layout params from the XML root are not applied.
            row = inflater.inflate(R.layout.advanced_menu_item, null);

            holder = new ViewHolder();
            if (row != null)
            {
                holder.Title = (TextView) row.findViewById(R.id.adv_menu_summary);
                holder.Icon = (ImageView) row.findViewById(R.id.adv_menu_icon);

                row.setTag(holder);
                // The same views are also stored as keyed tags under their ids.
                row.setTag(R.id.adv_menu_summary, holder.Title);
                row.setTag(R.id.adv_menu_icon, holder.Icon);
            }
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        MenuItem item = objects.get(position);

        if (item != null)
        {
            if (holder.Title != null)
                holder.Title.setText(getContext().getString(item.getMessageResourceID()));
            // An image id of 0 means no icon is shown.
            if (holder.Icon != null && item.getImageResourceID() != 0)
                holder.Icon.setImageResource(item.getImageResourceID());
            else if (holder.Icon != null)
                holder.Icon.setImageDrawable(null);
        }

        return row;
    }

    private ArrayList<MenuItem> objects;
}
