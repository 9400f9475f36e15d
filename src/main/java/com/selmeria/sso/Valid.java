/*
 * Contract for the class named in validKey: existence check, registration, password lookup, then
 * initEnv returns a path to include, or null.
 */
package com.selmeria.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Valid{
	boolean userExist(String[] userinfo) throws Exception;

	boolean registerUser(String[] userinfo) throws Exception;

	String getUserPassword(String[] userinfo) throws Exception;

	String initEnv(HttpServletRequest request, HttpServletResponse response,String[] userinfo, String password) throws Exception;
}
