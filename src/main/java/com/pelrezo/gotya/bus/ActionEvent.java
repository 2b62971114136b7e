package com.pelrezo.gotya.bus;

/**
 * Posted when a user action, such as a wizard step, is done.
 */
public class ActionEvent {
}
