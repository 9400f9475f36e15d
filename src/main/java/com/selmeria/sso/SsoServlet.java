/*
 * Issues an SSO key for the container-authenticated user and redirects to the tourl parameter with
 * the key appended. Settings are read once in init from servlet init parameters; a missing or
 * non-numeric "expired" makes init fail with NumberFormatException.
 */
package com.selmeria.sso;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoServlet extends HttpServlet {

    private static final String CONTENT_TYPE = "text/html; charset=GBK";

	private String domain=null;

	private String privateKey=null;

	private int expired=0;

	private String logpath=null;

    public void init() throws ServletException {
		domain=getInitParameter("domain");
		privateKey=getInitParameter("privateKey");
		expired=Integer.parseInt(getInitParameter("expired"));
		logpath=getInitParameter("logpath");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String tourl=request.getParameter("tourl");
		String user=request.getRemoteUser();
		// The key is null when no user is logged in, or when getKey fails and logs the error under
		// logpath.
		String key=user==null?null:SsoUtil.getKey(expired, domain, privateKey, new String[]{user}, logpath);
		if(tourl!=null&&key!=null){
			// Picks the joiner by existing query: "a.jsp" becomes "a.jsp?rand=...", and
			// "a.jsp?x=1" becomes "a.jsp?x=1&rand=...".
			tourl=new StringBuffer().append(tourl).append(tourl.indexOf("?")<0?"?":"&").append(key).toString();
			response.sendRedirect(tourl);
		}else{
			// Reached when tourl is absent or no key could be made.
			response.setContentType(CONTENT_TYPE);
			PrintWriter out = response.getWriter();
			out.println("<html>");
			out.println("<head><title>SsoServlet</title></head>");
			out.println("<body bgcolor=\"#ffffff\">");
			out.println("<p>错误!</p>");
			out.println("</body></html>");
		}
    }

    public void destroy() {

    }

}
