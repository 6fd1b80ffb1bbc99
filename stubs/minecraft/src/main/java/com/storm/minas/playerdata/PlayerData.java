// Stand-in for StormMinas' player data: keeps each player's blocks in memory.
package com.storm.minas.playerdata;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerData {

	private static final Map<UUID, PlayerData> data = new ConcurrentHashMap<>();
	private double blocks;

	public static PlayerData get(UUID player) {
		return data.computeIfAbsent(player, p -> new PlayerData());
	}

	public double getBlocks() {
		return blocks;
	}

	public void removeBlocks(double amount) {
		blocks -= amount;
	}

	public void addBlocks(double amount) {
		blocks += amount;
	}

	public void setBlocks(double blocks) {
		this.blocks = blocks;
	}
}
