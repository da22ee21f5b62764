/*
 * Serves a page for HTTP Basic authentication. A GET with no Authorization header gets a 401 and a
 * Basic challenge, which makes a browser ask for credentials and resend the request with the
 * header. A GET carrying the header gets a page that shows request security details and the
 * header's payload decoded from Base64.
 */
package pelmerel;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

@WebServlet("/BasicAuthentication")
public class BasicAuthenticationTest extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	/**
	 * Shared by doGet, which only decodes with it, and main, whose encoding uses the URL-safe
	 * alphabet because of the constructor flag.
	 */
	public static Base64 codec = new Base64(true);
	
	// Escapes HTML special characters so request data is shown as text.
	private static String escapeHtml(String text) {
		if (text == null) {
			return "null";
		}
		// Replacing & first stops entities from being escaped twice: "<" becomes "&lt;", but doing
		// & last would turn that into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
    
	public BasicAuthenticationTest() {
        super();
    }

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		
		// Any header value of any scheme takes the else branch, and the method only displays the
		// credentials without checking them.
		if (req.getHeader("Authorization") == null) {
			res.addHeader("WWW-Authenticate", "Basic realm=\"Secure Area\"");
			res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			res.setContentType("text/html; charset=Windows-31J");
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error</TITLE>");
			out.println("<META HTTP-EQUIV=\"Content-Type\" " +
				"CONTENT=\"text/html; charset=Windows-31J\"></HEAD>");
			out.println("<BODY><H1>401 Unauthorized.</H1></BODY></HTML>");
		} else {
			res.setContentType("text/html; charset=Windows-31J");
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Basic Authentication Test</TITLE></HEAD>");
			out.println("<BODY>");
			out.println("<BIG>HTTP BASIC認証のテスト</BIG>" + "<PRE>");
			out.println("isSecure: " + req.isSecure());
			out.println("getAuthType: " + req.getAuthType());
			out.println("getRemoteUser: " + req.getRemoteUser());		
			String auth = req.getHeader("Authorization");        
			out.println("getHeader(\"Authorization\"): " + escapeHtml(auth));
			if (auth != null) {
			  // Keeps the text after the last space: for "Basic abc" the index is 5, so
			  // substring(6) is "abc"; with no space the index is -1 and the whole value is kept.
			  String decodedAuth = auth.substring(auth.lastIndexOf(" ")+1);
			  // Turns the decoded bytes into text with the platform default charset.
			  decodedAuth = new String(codec.decode(decodedAuth));
			  out.println("Decoded auth. data: " + escapeHtml(decodedAuth));
			}
			out.println("</PRE></BODY></HTML>");
		}
	}
	
	/**
	 * Joins a fixed user name and password with a colon and encodes the result, producing the
	 * token that doGet's decoding reverses.
	 */
	static void main() {
		System.out.println(BasicAuthenticationTest.codec.encodeToString(
							("demo_user" + ":" 
							+ "PASSWORD_PLACEHOLDER").getBytes()));
	}
}
