package com.pelrezo.gotya.ui;

/**
 * A page that names itself, e.g. in the pager's title strip.
 */
public interface Titled {

    String getTitle();
}
