package kd.bos.login.verfiy;

import java.util.Map;

import kd.bos.dc.api.model.Account;

/**
 * A check of a light-app login, listed by class name in login_verfiers.
 */
public interface BaseVerifier {

	VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParameters, Account account);
}
