package com.pelrezo.gotya.bus;

/**
 * Asks for the rate-me prompt to be shown if eligible.
 */
public class RateMeTriggerEvent {
}
