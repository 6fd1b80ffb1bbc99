// Stand-in for AtlasMinas v2's user: one player's blocks.
package com.dont.minasv2.models.database;

public class User {

	private double blocks;

	public double getBlocks() {
		return blocks;
	}

	public void setBlocks(double blocks) {
		this.blocks = blocks;
	}
}
