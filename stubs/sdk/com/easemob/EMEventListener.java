/*
 * Stand-in for the Easemob chat SDK's com.easemob.EMEventListener: hears chat events.
 */
package com.easemob;

public interface EMEventListener {

	void onEvent(EMNotifierEvent event);
}
