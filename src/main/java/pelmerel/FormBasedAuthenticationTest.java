/*
 * Writes an HTML report of everything the container knows about an authenticated request. GET and
 * POST both go to performTask, which writes the page frame and delegates to dumpRequest.
 * dumpRequest lists request properties, session and security state, then parameters, headers,
 * attributes and cookies in that order. Text taken from the request is passed through escapeHtml
 * before it is written into the page.
 */
package pelmerel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The container authenticates the caller and requires the manager role before doGet or doPost
 * runs. The getUserPrincipal line in dumpRequest relies on that to get a non-null principal.
 */
@WebServlet("/FormAuthentication")
@ServletSecurity(@HttpConstraint(rolesAllowed="manager"))
public class FormBasedAuthenticationTest extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    public FormBasedAuthenticationTest() {
        super();
    }

    /**
     * Sets the content type before calling getWriter so that the writer uses Windows-31J, then
     * wraps dumpRequest's output in the page's opening and closing tags.
     */
    public void performTask(HttpServletRequest req, HttpServletResponse res)
    		throws ServletException, IOException {
    	
		res.setContentType("text/html; charset=Windows-31J");
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<HEAD><TITLE>HTTP Form Based Authentication Test</TITLE></HEAD>");
		out.println("<BODY>");
		out.println("<BIG>フォーム・ベース認証テスト・サーブレット</BIG>");
		dumpRequest(req, res, out);
		out.println("</BODY></HTML>");
	}

    
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		performTask(req, res);
	}
	
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		performTask(req, res);
	}
	
	// Escapes HTML special characters so request data is shown as text.
	private static String escapeHtml(String text) {
		// A null maps to "null", which is the same text that string concatenation prints for an
		// unescaped null value.
		if (text == null) {
			return "null";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	public void dumpRequest(HttpServletRequest req, HttpServletResponse res,
			PrintWriter out) throws IOException {

		out.println("<BODY><BR><BR>*** 要求オブジェクトの情報 ***" + "<PRE>");
		out.println("getAuthType: " + req.getAuthType());
		out.println("getCharacterEncoding: " + escapeHtml(req.getCharacterEncoding()));
		out.println("getContentLength: " + req.getContentLength());
		out.println("getContentType: " + escapeHtml(req.getContentType()));
		out.println("getContextPath: " + req.getContextPath());
		out.println("getLocalAddr: " + req.getLocalAddr());
		// Under the servlet API, getLocale falls back to the server's default locale when the
		// request has no Accept-Language header, so toString is called on a non-null value.
		out.println("getLocale: " + req.getLocale().toString());
		out.println("getLocalName: " + req.getLocalName());
		out.println("getLocalPort: " + req.getLocalPort());
		out.println("getMethod: " + req.getMethod());
		out.println("getPathInfo: " + escapeHtml(req.getPathInfo()));
		out.println("getPathTranslated: " + escapeHtml(req.getPathTranslated()));
		out.println("getProtocol: " + req.getProtocol());
		out.println("getQueryString: " + escapeHtml(req.getQueryString()));
		out.println("getRemoteAddr: " + req.getRemoteAddr());
		out.println("getRemoteHost: " + req.getRemoteHost());
		out.println("getRemotePort: " + req.getRemotePort());
		out.println("getRemoteUser: " + req.getRemoteUser());
		out.println("getRequestURI: " + escapeHtml(req.getRequestURI()));
		out.println("getRequestedSessionId: " + escapeHtml(req.getRequestedSessionId()));
		// Passing false reads an existing session without creating one, so a request with no
		// session prints "null" and skips the id line.
		HttpSession session = req.getSession(false);
		out.println("getSession(false): " + session);
		if (session != null) {
		    out.println("session.getId: " + session.getId());		
		}
		out.println("getUserPrincipal.getName: " + req.getUserPrincipal().getName());
		out.println("isUserInRole(\"manager\"): " + req.isUserInRole("manager"));
		out.println("isRequestedSessionIdValid: " 
				+ req.isRequestedSessionIdValid());
		out.println("isRequestedSessionIdFromCookie: " 
				+ req.isRequestedSessionIdFromCookie());
		out.println("isRequestedSessionIdFromURL: " 
				+ req.isRequestedSessionIdFromURL());
		out.println("getScheme: " + req.getScheme());
		out.println("isSecure: " + req.isSecure());
		out.println("getServerName: " + escapeHtml(req.getServerName()));
		out.println("getServerPort: " + req.getServerPort());
		ServletContext context = this.getServletContext();
		// The servlet path is the request's path within the context. getRealPath may return null,
		// which escapeHtml shows as "null".
		out.println("getRealPath: " + escapeHtml(context.getRealPath(req.getServletPath())));
		out.println("getServletPath: " + req.getServletPath());
		out.println("getContextPath: " + req.getContextPath());
		out.println("isAsyncSupported: " 
				+ req.isAsyncSupported());
		out.println("isAsyncStarted: " 
				+ req.isAsyncStarted());

		String name, value;
		String[] values;
		
		out.println();
		out.println("要求パラメタ(Request Parameters):");
		Enumeration<String> paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements()) {
			name = paramNames.nextElement();
			values = req.getParameterValues(name);
			try {
				// Re-decodes the name on the assumption that the container read Windows-31J bytes
				// as ISO-8859-1. A two-byte Windows-31J character arrives as two Latin-1 chars,
				// getBytes("8859_1") restores those two bytes, and the Windows-31J decode joins
				// them back into one character. The exception is thrown only if a charset name is
				// unknown; the marker is printed and the loop continues.
				out.println("  " + escapeHtml(new String(name.getBytes("8859_1"), 
						"Windows-31J")) + ":");
			} catch (UnsupportedEncodingException theException) {
				out.println("UnsupportedExceptionの例外が発生");
			}
			// values is taken for a name that getParameterNames reported, and each value goes
			// through the same byte round trip as the name.
			for (int i = 0; i < values.length; i++) {
				try {
					out.println("  " + i + ")  " + escapeHtml(new String(values[i].getBytes("8859_1"), 
						"Windows-31J")));
				} catch (UnsupportedEncodingException theException) {
					out.println("UnsupportedExceptionの例外が発生");
				}
			}
		}

		out.println();
		out.println("要求ヘッダ(Headers):");
		Enumeration<String> headerNames = req.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			name = headerNames.nextElement();
			// For a header sent more than once, getHeader returns only its first value.
			value = req.getHeader(name);
			String correctName;
			String correctValue;
			try {
				correctName = new String(name.getBytes("8859_1"), 
						"Windows-31J");
				// The name and value are converted together, so if either conversion fails the
				// whole header line is replaced by the marker.
				correctValue = new String(value.getBytes("8859_1"), 
						"Windows-31J");
				out.println("  " + escapeHtml(correctName) + " : " + escapeHtml(correctValue));
			} catch (UnsupportedEncodingException theException) {
				out.println("UnsupportedExceptionの例外が発生");
			}
		}

		out.println();
		out.println("属性(Attributes):");
		Object obj;
		Enumeration<String> attributeNames = req.getAttributeNames();
		while (attributeNames.hasMoreElements()) {
			name = attributeNames.nextElement();
			obj = req.getAttribute(name);
			// Each attribute is printed through its own toString.
			out.println("  " + name + " : " + obj.toString());
		}
				
		out.println();
		out.println("クッキー(Cookies):");
		Cookie[] cookies = req.getCookies();
		// An absent or empty cookie array leaves the Cookies heading with no entries; returning
		// here skips nothing else, because the loop is the method's last step.
		if (cookies == null || cookies.length <= 0) {return;} 
		for (int i = 0; i < cookies.length; i++){
			name = cookies[i].getName();
			value = cookies[i].getValue();
			out.println("  " + escapeHtml(name) + " : " + escapeHtml(value));
		}
	}	
}
