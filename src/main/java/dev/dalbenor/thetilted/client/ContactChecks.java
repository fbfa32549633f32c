/*
 * Keeps at most one outstanding request; a new one replaces the old, and reset drops it.
 */
package dev.dalbenor.thetilted.client;

import dev.dalbenor.thetilted.entity.TiltedEntity;
import dev.dalbenor.thetilted.network.TiltedNetwork;

/** Answers the server's contact check once the requested creature is observed at the requested position. */
public final class ContactChecks {
	private static TiltedNetwork.ContactCheck pending;

	private ContactChecks() {
	}

	public static void receive(TiltedNetwork.ContactCheck request) {
		pending = request;
	}

	public static void observe(TiltedEntity entity) {
		TiltedNetwork.ContactCheck request = pending;
		// Replies only when entity id, UUID and placement version match and the entity is within
		// 0.2 blocks of the requested point (squared distance 0.04).
		if (request == null || entity.m_19879_() != request.entityId() || !entity.m_20148_().equals(request.creatureId())
				|| entity.placementVersion() != request.placement()
				|| entity.m_20275_(request.x(), request.y(), request.z()) > 0.04) return;
		TiltedNetwork.toServer(new TiltedNetwork.ContactReply(
				request.token(), request.creatureId(), !entity.hiddenUntilUnseen));
		// Clearing the request means each one gets at most one reply.
		pending = null;
	}

	public static void reset() {
		pending = null;
	}
}
