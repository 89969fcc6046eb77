/*
 * Horizontal row of an optional icon followed by text, with the icon taking one quarter of the
 * width and the text three quarters.
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextView extends LinearLayout {
	private TextView textView;
	private ImageView iconView;

	public IconTextView(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);

        iconView = new ImageView(context);
        textView = new TextView(context);

		// Add views to the layout, icon and text weighted 1:3
		LayoutParams iconParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        iconParams.weight=1f;

        LayoutParams nameParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f);

		addView(iconView, iconParams);
		addView(textView, nameParams);
	}

	public CharSequence getText() {
		return textView.getText();
	}

	public void setImageResource(int id){
	    // An id of -1 hides the icon with GONE. A gone view takes no room, so the text then fills
	    // the whole row.
	    if (id==-1){
            // We don't want to show an icon
            iconView.setVisibility(View.GONE);
        }else {
	        iconView.setImageResource(id);
        }
    }

    public void setText(String text){
	    textView.setText(text);
    }

}
