package kd.bos.login.model;

/**
 * A user the voiceprint service recognised, with its score; sorted best first.
 */
public class UserScore implements Comparable<UserScore> {

	private String userId;

	private double score;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	@Override
	public int compareTo(UserScore other) {
		return Double.compare(other.score, score);
	}
}
