// Stand-in for AtlasMinas' user: one player's blocks.
package com.dont.minas.models.database;

public class User {

	private double blocks;

	public double getBlocks() {
		return blocks;
	}

	public void setBlocks(double blocks) {
		this.blocks = blocks;
	}
}
