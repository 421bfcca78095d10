/*
 * Carries an image string and a token through plain getters and setters, with no checks or
 * conversion.
 */
package kd.bos.login.ai.model;

public class CollectImgModel {

	private String img;

	private String token;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
