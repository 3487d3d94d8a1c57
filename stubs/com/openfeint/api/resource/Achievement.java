// Stand-in for the OpenFeint game service (closed down): an achievement to unlock. The service
// cannot be reached, so every unlock answers onFailure.
package com.openfeint.api.resource;

public final class Achievement {
	private final String id;

	public Achievement(String id) {
		this.id = id;
	}

	public void unlock(UnlockCB cb) {
		cb.onFailure("achievement " + id + " not unlocked: the game service is closed");
	}

	public abstract static class UnlockCB {
		public abstract void onSuccess(boolean newUnlock);

		public abstract void onFailure(String exceptionMessage);
	}
}
