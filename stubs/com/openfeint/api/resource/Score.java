// Stand-in for the OpenFeint game service (closed down): a score to submit. The service cannot be
// reached, so every submission answers onFailure.
package com.openfeint.api.resource;

public final class Score {
	private final long score;
	private final String displayText;

	public Score(long score, String displayText) {
		this.score = score;
		this.displayText = displayText;
	}

	public void submitTo(SubmitToCB cb) {
		cb.onFailure("score " + score + " (" + displayText + ") not sent: the game service is closed");
	}

	public abstract static class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);

		public abstract void onFailure(String exceptionMessage);
	}
}
