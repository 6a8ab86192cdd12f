/*
 * Callback for a list item click, given the view and position.
 */
package com.renvolia.wecare;

import android.view.View;

public interface CustomItemClickListener{
    public void onItemClick(View v, int position);
}
