/*
 * Holds the checkbox, title text and image of one inflated chat row so the adapter can reuse them
 * when a row view is recycled.
 */
package com.ixredex.mypersonalchatbot;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ChatItemViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView imageView;
        private CheckBox checkBox;

        /**
         * Only the row view is passed in; the three child views must be set through the setters,
         * and each getter returns null until its setter is called.
         */
        public ChatItemViewHolder(View itemView) {
            super(itemView);
        }


        public CheckBox getCheckBox() {
            return checkBox;
        }

        public ImageView getImageView() {
            return imageView;
        }

        public TextView getTextView() {
            return textView;
        }


        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }
    }
