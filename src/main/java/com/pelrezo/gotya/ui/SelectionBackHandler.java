package com.pelrezo.gotya.ui;

/**
 * A screen part that may use up a back press, for example to dismiss what it has selected.
 */
public interface SelectionBackHandler {

    /**
     * Returns true when the back press was used up.
     */
    boolean handleBack();
}
