package com.lantatro.draw.iron.flash;

/**
 * A tap on the grid entry at a position.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
