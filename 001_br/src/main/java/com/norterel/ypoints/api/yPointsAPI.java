/*
 * Keeps each name's points in memory, reached through the static ypointsapi instance; a name
 * starts at 0 the first time it is looked up.
 */
package com.norterel.ypoints.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The yPoints API: each player's points, looked up by name.
 */
public class yPointsAPI {

	public static yPointsAPI ypointsapi = new yPointsAPI();
	private final Map<String, PointsPlayer> players = new ConcurrentHashMap<>();

	public PointsPlayer getPlayer(String name) {
		// Names are case-sensitive keys, so "A" and "a" get separate entries.
		return players.computeIfAbsent(name, n -> new PointsPlayer());
	}

	public void removePoints(PointsPlayer player, double points) {
		// No floor: 5 points less 8 leaves -3.
		player.points -= points;
	}

	public void addPoints(PointsPlayer player, double points) {
		player.points += points;
	}

	public void setPoints(PointsPlayer player, double points) {
		player.points = points;
	}

	public static class PointsPlayer {
		private double points;

		public double getPoints() {
			return points;
		}
	}
}
