/*
 * Keeps static launch flags for the app; state starts as None, and each launch source carries a
 * label string.
 */
package com.seltavio.drinkwaterpro.h;

public class LaunchState {
	public static boolean enabled = false;
	public enum LaunchType {
		None("None"),
		Unknown("UnKnown"),
		AppIcon("AppIcon"),
		Widget("Widget"),
		Notification("Notification");


		private String label;

		LaunchType(String asset)
		{
			this.label = asset;
		}
	}

	public static LaunchType state = LaunchType.None;
}
