/*
 * Logs in with a fixed user name and password through the container, printing the security state
 * before login, after it and after logout. GET and POST both use performTask. A failed login
 * writes the exception message and ends the page after the first block.
 */
package pelmerel;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProgrammaticLogin", 
    urlPatterns = {"/ProgrammaticLogin"}
)
public class ProgrammaticLogin extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    public ProgrammaticLogin() {
        super();
    }
    
    public void performTask(HttpServletRequest req, HttpServletResponse res)
    		throws ServletException, IOException {
    	
		res.setContentType("text/html; charset=Windows-31J");
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head><title>Programmatic Login Test</title></head>");
		out.println("<body>");
		out.println("<big>プログラム的ログインのテスト</big><br><br>");
		out.println("ログイン前<br><br>");
		// Printed before login, these show any identity the request already carried.
		out.println("IsUserInRole: " + req.isUserInRole("manager") + "<br>");
		out.println("getRemoteUser: " + req.getRemoteUser() + "<br>");
		out.println("getUserPrincipal: " + req.getUserPrincipal() + "<br>");
		out.println("getAuthType: " + req.getAuthType() +"<br><br>");

		try {
			// Checks the credentials against the container's configured login mechanism. Under the
			// servlet API this throws ServletException both for bad credentials and when an
			// identity is already set on the request.
			req.login("demo_user", "PASSWORD_PLACEHOLDER");
		} catch(ServletException ex) {
			out.println("Login Failed with a ServletException: " + ex.getMessage());
			return;
		}

		out.println("ログイン後<br><br>");
		out.println("IsUserInRole: " + req.isUserInRole("manager") + "<br>");
		out.println("getRemoteUser: " + req.getRemoteUser() + "<br>");
		// Calls getName directly because a login that returned normally has set the principal.
		out.println("getUserPrincipal: " + req.getUserPrincipal().getName() + "<br>");
		out.println("getAuthType: " + req.getAuthType() +"<br><br>");

		// Removes the identity that login set, so the final block reports the logged-out state.
		req.logout();

		out.println("ログアウト後<br><br>");
		out.println("IsUserInRole: " + req.isUserInRole("manager") + "<br>");
		out.println("getRemoteUser: " + req.getRemoteUser() + "<br>");
		out.println("getUserPrincipal: " + req.getUserPrincipal() + "<br>");
		out.println("getAuthType: " + req.getAuthType() +"<br><br>");

		out.println("</body></html>");
		// Closing the writer commits the response; the failure path above returns before this,
		// without the closing tags.
		out.close();	
	}
    
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		performTask(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		performTask(req, res);
	}
    
}
