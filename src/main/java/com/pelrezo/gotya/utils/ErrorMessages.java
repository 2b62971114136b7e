package com.pelrezo.gotya.utils;

public class ErrorMessages {

    /**
     * The localized message, or the exception's simple class name when it has none.
     */
    public static String getErrorMessage(Throwable e) {
        String message = e.getLocalizedMessage();
        return message != null ? message : e.getClass().getSimpleName();
    }
}
