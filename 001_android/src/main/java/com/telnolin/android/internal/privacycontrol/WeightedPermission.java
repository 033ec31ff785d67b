/*
 * Immutable pair of a permission name and a double weight, both fixed by the constructor and only
 * read back through the getters.
 */
package com.telnolin.android.internal.privacycontrol;

/**
 * A permission name together with its weight.
 */
public final class WeightedPermission {
	private final String name;
	private final double weight;

	public WeightedPermission(String name, double weight) {
		this.name = name;
		this.weight = weight;
	}

	public String getName() {
		return name;
	}

	public double getWeight() {
		return weight;
	}
}
