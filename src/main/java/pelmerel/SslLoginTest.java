/*
 * Builds a diagnostic HTML page that shows how the same HTTPS request looks to the servlet at
 * three points: right after container authentication, after logout, and after both the HTTP
 * session and the TLS session have been invalidated. Both GET and POST go to performTask, which
 * fixes that order of steps and calls dumpSession once at each point. dumpSession only reads and
 * prints authentication, request, cookie and session data. escapeHtml encodes the request-derived
 * text before it goes into the markup.
 */
package pelmerel;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SessionTrackingMode;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.tomcat.util.net.SSLSessionManager;

/**
 * The container applies both constraints before any method here runs, so performTask only sees a
 * caller who is in role "manager" on a confidential connection.
 */
@ServletSecurity(@HttpConstraint(rolesAllowed = { "manager" }, transportGuarantee = ServletSecurity.TransportGuarantee.CONFIDENTIAL))
@WebServlet(name = "SslLoginTest", urlPatterns = { "/ssllogin/SslLoginTest" })
public class SslLoginTest extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public void performTask(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // 認証後、ログアウト後、SSLセッション終了後のそれぞれで情報を表示する
        HttpSession session = req.getSession();

        // The charset must be set before getWriter is called, or the writer would not encode the
        // Japanese text as Windows-31J.
        res.setContentType("text/html; charset=Windows-31J");
        PrintWriter out = res.getWriter();
        out.println("<html>");
        out.println("<head><title>SSL Session Test Servlet</title></head>");
        out.println("<body>");

        out.println("<big>SSLでのログインの実験</big><br><br>");

        out.println("＊＊＊　認証後　＊＊＊<br>");

        ServletContext ctx = this.getServletContext();
        // The first dump still shows the authenticated identity: the role check, remote user,
        // principal and auth type as the container set them.
        dumpSession(req, out, ctx);

        // logout clears the identity on this same request, so comparing the second dump with the
        // first shows exactly what logout changed.
        req.logout();

        out.println("<br><br>＊＊＊　ログアウト後　＊＊＊<br>");
        dumpSession(req, out, ctx);

        // Ending the HTTP session here comes after the logout dump, so that dump still reflects a
        // live session.
        session.invalidate();

        // SSLセッションも無効化し、接続を閉じる
        SSLSessionManager mgr = (SSLSessionManager) req.getAttribute("javax.servlet.request.ssl_session_mgr");
        // Invalidating the TLS session means a later connection cannot resume it and must do a
        // full handshake.
        mgr.invalidateSession();
        // Connection: close tells the client to drop this keep-alive connection after the
        // response, so the next request opens a new connection.
        res.setHeader("Connection", "close");

        out.println("<br><br>＊＊＊　SSLセッション終了後　＊＊＊<br>");
        dumpSession(req, out, ctx);


        out.println("</body></html>");
        // Closing the writer flushes the page and ends the response body.
        out.close();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        this.performTask(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        this.performTask(req, res);
    }

    // Writes into the caller's writer and changes no state. It uses getSession(false), so printing
    // never creates a session.
    public void dumpSession(HttpServletRequest req, PrintWriter out, ServletContext context) throws java.io.IOException {
        out.append("<br>＊要求オブジェクトのなかの認証関連情報");
        out.println("<br>IsUserInRole: " + req.isUserInRole("manager"));
        out.println("<br>getRemoteUser: " + req.getRemoteUser());
        out.println("<br>getUserPrincipal: " + req.getUserPrincipal());
        out.println("<br>getAuthType: " + req.getAuthType() + "<br>");

        out.append("<br>＊要求オブジェクトのなかのセッション関連情報");
        out.append("<br>getMethod: " + req.getMethod());
        out.append("<br>getPathInfo: " + escapeHtml(req.getPathInfo()));
        out.append("<br>getPathTranslated: " + escapeHtml(req.getPathTranslated()));
        out.append("<br>getProtocol: " + escapeHtml(req.getProtocol()));
        out.append("<br>getQueryString: " + escapeHtml(req.getQueryString()));
        out.append("<br>getEffectiveSessionTrackingModes:");
        Set<SessionTrackingMode> stms = context.getEffectiveSessionTrackingModes();
        // Each effective mode is printed after "&nbsp ". For example, cookie and SSL tracking
        // would appear as "&nbsp COOKIE&nbsp SSL".
        for(SessionTrackingMode c : stms){out.append("&nbsp " + c);}
        out.append("<br>getRequestedSessionId: " + escapeHtml(req.getRequestedSessionId()));
        out.append("<br>sslID: " + req.getAttribute("javax.servlet.request.ssl_session_id"));
        out.append("<br>isRequestedSessionIdValid: " + req.isRequestedSessionIdValid());
        out.append("<br>isRequestedSessionIdFromCookie: " + req.isRequestedSessionIdFromCookie());
        out.append("<br>isRequestedSessionIdFromURL: " + req.isRequestedSessionIdFromURL());
        out.append("<br>isSecure: " + req.isSecure());
        out.append("<br>getServletPath: " + req.getServletPath());
        out.append("<br>getContextPath: " + req.getContextPath());
        out.append("<br>");

        out.append("<br>＊クッキー(Cookies):");
        Cookie[] cookies;
        cookies = req.getCookies();
        // getCookies returns null when the request carries no cookies, and that case prints only
        // the heading.
        if ((cookies != null) && (cookies.length > 0)) {
            for (int i = 0; i < cookies.length; i++) {
                String name = cookies[i].getName();
                String value = cookies[i].getValue();
                out.append("<br>  " + escapeHtml(name) + " : " + escapeHtml(value));
            }
        }

        // When the request has no session, the whole session block is skipped.
        HttpSession session = req.getSession(false);
        if (session != null) {
            out.append("<br><br>＊その要求に対応するセッションの情報:");
            out.append("<br>isNew: " + session.isNew());
            out.append("<br>getId: " + session.getId());
            out.append("<br>getCreationTime: " + new Date(session.getCreationTime()));
            out.append("<br>getLastAccessedTime: " + new Date(session.getLastAccessedTime()));
            out.append("<br>getMaxInactiveInterval in sec.: " + session.getMaxInactiveInterval());
            out.append("<br>getServletContext: " + session.getServletContext().getServletContextName());

            out.append("<br>属性:");
            Enumeration<String> attributeNames = session.getAttributeNames();
            while (attributeNames.hasMoreElements()) {
                String name = attributeNames.nextElement();
                // Each attribute value is turned into text with toString and then escaped.
                out.append("<br>  " + escapeHtml(name) + " : " + escapeHtml(session.getAttribute(name).toString()));
            }
            out.append("<br>");
        }

    }

    // Escapes the five HTML special characters, e.g. a<b&c becomes a&lt;b&amp;c. Null stays null
    // and prints as "null".
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities are added. For example,
        // "a<b" has 3 chars and becomes "a&lt;b", which has 6.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
