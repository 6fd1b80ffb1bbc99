// Stand-in for AtlasRankup's user: one player's fragments.
package com.dont.rankup.models.database;

public class User {

	private double fragments;

	public double getFragments() {
		return fragments;
	}

	public void setFragments(double fragments) {
		this.fragments = fragments;
	}
}
