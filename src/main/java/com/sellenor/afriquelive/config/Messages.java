package com.sellenor.afriquelive.config;

import android.os.Bundle;

/**
 * Event posted on the EventBus between the activities, fragments and services: a message id and
 * its payload bundle.
 */
public class Messages {

	private final int id;
	private final Bundle payload;

	/**
	 * The payload starts as an empty bundle, so this constructor never leaves getPayload null.
	 */
	public Messages(int id) {
		this(id, new Bundle());
	}

	public Messages(int id, Bundle payload) {
		this.id = id;
		this.payload = payload;
	}

	public int getId() {
		return id;
	}

	public Bundle getPayload() {
		return payload;
	}
}
