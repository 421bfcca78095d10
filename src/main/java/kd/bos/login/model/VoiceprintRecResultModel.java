/*
 * Holds the UserScore list as given; it is neither copied nor sorted here.
 */
package kd.bos.login.model;

import java.util.List;

public class VoiceprintRecResultModel {

	private List<UserScore> resultList;

	public List<UserScore> getResultList() {
		return resultList;
	}

	public void setResultList(List<UserScore> resultList) {
		this.resultList = resultList;
	}
}
