// Stand-in for PlayerPoints' API: keeps each player's whole points in memory.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {

	private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

	public int look(UUID player) {
		return points.getOrDefault(player, 0);
	}

	public void take(UUID player, int amount) {
		points.merge(player, -amount, Integer::sum);
	}

	public void give(UUID player, int amount) {
		points.merge(player, amount, Integer::sum);
	}

	public void set(UUID player, int amount) {
		points.put(player, amount);
	}
}
