package com.pelrezo.gotya.ui;

/**
 * Opens an item of a list or map by its id.
 */
public interface ItemOpenListener {

    void openItem(long id);
}
