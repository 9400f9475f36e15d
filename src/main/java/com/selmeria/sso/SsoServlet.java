package com.selmeria.sso;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SsoServlet extends HttpServlet {

    private static final String CONTENT_TYPE = "text/html; charset=GBK";

    public void init() throws ServletException {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String tourl=null;
		String logpath="";
		request.getQueryString();
		if(tourl!=null){
			response.sendRedirect(tourl);
		}else{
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
