// Stand-in for TowerFarms: keeps each member's fenos in memory.
package com.github.jaoow.farms;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Farms {

	private static final Farms instance = new Farms();
	private final MemberDao memberDao = new MemberDao();

	public static Farms getInstance() {
		return instance;
	}

	public MemberDao getMemberDao() {
		return memberDao;
	}

	public static class MemberDao {
		private final Map<UUID, Member> members = new ConcurrentHashMap<>();

		public Member getMember(UUID player) {
			return members.computeIfAbsent(player, p -> new Member());
		}
	}

	public static class Member {
		private double fenos;

		public boolean hasFenos(double amount) {
			return fenos >= amount;
		}

		public double getFenos() {
			return fenos;
		}

		public void withdrawFenos(double amount) {
			fenos -= amount;
		}

		public void depositFenos(double amount) {
			fenos += amount;
		}

		public void setFenos(double fenos) {
			this.fenos = fenos;
		}
	}
}
