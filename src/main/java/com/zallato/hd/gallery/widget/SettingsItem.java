/*
 * Shows one settings grid cell, built by inflating the grid_item_settings layout into this frame.
 * It looks up the icon image view and the name text view once, in the constructor. Each setter
 * passes its value straight on to one of those two views.
 */
package com.zallato.hd.gallery.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallato.hd.gallery.R;

public class SettingsItem extends FrameLayout {
    private ViewGroup container;
    private ImageView icon;
    private TextView nameView;
    

    public SettingsItem(Context context) {
        this(context, null);
    }

    /**
     * Passing defStyle 0 means no default style attribute is applied.
     */
    public SettingsItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    
    public SettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Because this frame is passed as the root with attaching on, inflate adds the layout's
        // views to this frame and returns the frame itself. The lookups that follow therefore
        // search those attached children.
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.grid_item_settings, this);
        icon = (ImageView) container.findViewById(R.id.grid_settings_icon);
        nameView = (TextView) container.findViewById(R.id.grid_settings_name);
    }

    public void setIcon(Drawable iconDrawable) {
        icon.setImageDrawable(iconDrawable);
    }

    public void setIconResource(int id) {
        icon.setImageResource(id);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setNameColor(int color) {
        nameView.setTextColor(color);
    }
}
