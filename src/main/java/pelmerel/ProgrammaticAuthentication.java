/*
 * Shows the request's security state at three points: before the container's login mechanism runs,
 * after authenticate succeeds, and after logout. GET and POST both call performTask. If
 * authentication fails or the mechanism has answered on its own, the output stops after the first
 * block.
 */
package pelmerel;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "ProgrammaticAuthentication", 
    urlPatterns = {"/ProgrammaticAuthentication"}
)
public class ProgrammaticAuthentication extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    public ProgrammaticAuthentication() {
        super();
    }
    
    public void performTask(HttpServletRequest req, HttpServletResponse res)
    		throws ServletException, IOException {
    	
		res.setContentType("text/html; charset=Windows-31J");
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head><title>Programmatic Login Test</title></head>");
		out.println("<body>");
		out.println("<big>プログラム的認証のテスト</big><br><br>");
		out.println("ログイン前<br><br>");
		// These values show whatever identity the container had already tied to the request,
		// typically false or null for a caller who has not logged in.
		out.println("IsUserInRole: " + req.isUserInRole("manager") + "<br>");
		out.println("getRemoteUser: " + req.getRemoteUser() + "<br>");
		out.println("getUserPrincipal: " + req.getUserPrincipal() + "<br>");
		out.println("getAuthType: " + req.getAuthType() +"<br><br>");

		try {
			// Runs the application's configured login mechanism for this request. A
			// ServletException ends the page right after the message, so the later blocks are
			// never written. false means the mechanism has already answered with a challenge or a
			// redirect, so the page ends there too.
			if (!req.authenticate(res)) {
				return;
			}
		} catch(ServletException ex) {
			out.println("Login Failed with a ServletException: " + ex.getMessage());
			return;
		}

		// Reached only after authenticate has returned true, so the identity it established is now
		// visible.
		out.println("認証後<br><br>");
		out.println("IsUserInRole: " + req.isUserInRole("manager") + "<br>");
		out.println("getRemoteUser: " + req.getRemoteUser() + "<br>");
		out.println("getUserPrincipal: " + req.getUserPrincipal() + "<br>");
		out.println("getAuthType: " + req.getAuthType() +"<br><br>");

		// Clears the identity on this request, so the third block prints the unauthenticated
		// values; a ServletException from logout propagates out of performTask after the first two
		// blocks have been written.
		req.logout();

		out.println("ログアウト後<br><br>");
		out.println("IsUserInRole: " + req.isUserInRole("manager") + "<br>");
		out.println("getRemoteUser: " + req.getRemoteUser() + "<br>");
		out.println("getUserPrincipal: " + req.getUserPrincipal() + "<br>");
		out.println("getAuthType: " + req.getAuthType() +"<br><br>");

		out.println("</body></html>");
		// Closing the writer commits the response; the early returns above end the page without
		// the closing tags.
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
