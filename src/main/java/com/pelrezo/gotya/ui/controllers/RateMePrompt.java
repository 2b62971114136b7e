/*
 * Subscribes a single instance to the event bus when RateMeActivity.shouldShow() holds at
 * registration. Rate-me trigger events and context events both lead to
 * RateMeActivity.showIfEligible, with the app context or the event's own context.
 */
package com.pelrezo.gotya.ui.controllers;

import com.squareup.otto.Subscribe;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.ContextEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.RateMeTriggerEvent;
import com.pelrezo.gotya.ui.RateMeActivity;

public class RateMePrompt {
	
	private static RateMePrompt instance;

	private RateMePrompt() {
	}

	public static void register() {
		// The null check keeps repeated calls from subscribing twice.
		if (RateMeActivity.shouldShow() && instance == null) {
			instance = new RateMePrompt();
			EventBus.getInstance().register(instance);
		}
	}

	@Subscribe
	public void busMessage(RateMeTriggerEvent event) {
		RateMeActivity.showIfEligible(App.getContext());
	}

	@Subscribe
	public void busMessage(ContextEvent event) {
		RateMeActivity.showIfEligible(event.getContext());
	}
}
