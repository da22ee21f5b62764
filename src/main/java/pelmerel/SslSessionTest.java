/*
 * Runs a visit counter in the HTTP session over a confidential connection and prints request,
 * cookie and session details on each request. performTask reads the stored count, increments it
 * and writes it back. It then builds the form's action URL and, depending on the submitted button,
 * invalidates the HTTP session or also the TLS session and closes the connection. After that it
 * renders the dump and a form whose three buttons drive the next request. dumpSession is the
 * read-only reporter. escapeHtml encodes request-derived text.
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
 * Only confidential transport is required here, with no role, so any client on a secure connection
 * reaches performTask without logging in.
 */
@ServletSecurity(@HttpConstraint(transportGuarantee = ServletSecurity.TransportGuarantee.CONFIDENTIAL))
@WebServlet(name = "SslSessionTest", urlPatterns = { "/sslsession/SslSessionTest" })
public class SslSessionTest extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public void performTask(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        ServletContext context = this.getServletContext();  // SessionTrackingModeを表示させるため。
        // 1 is the count for a request whose session has no stored value yet, such as the first
        // visit or the first visit after a reset.
        int visitTimes = 1;
        HttpSession session = req.getSession();             // ★このgetSession()でセッションIDが生成されたり、セッションIDが取得されたりする。
        if (session.getAttribute("visitTimes") != null) {   // セッション情報を取り出す。この例では、訪問回数が数値で入っているはずなので、整数化する。
            visitTimes = (Integer) session.getAttribute("visitTimes") + 1;
        }
        // The incremented count is stored before any reset, and the local copy is what gets
        // printed, so a reset request still shows the new count.
        session.setAttribute("visitTimes", visitTimes);

        // Context path plus servlet path, for example "/app" + "/sslsession/SslSessionTest", gives
        // the form a target back to this servlet.
        String urlBase = req.getContextPath() + req.getServletPath();
        // The URL is encoded while the session is still valid, before either reset branch runs.
        String url = res.encodeURL(urlBase);                // ★ここの部分は、Cookieが使えるかどうかの判断でURLの再書き換えを行う。
        // A "reset" parameter comes from the second form button. It ends only the HTTP session, so
        // the next request starts over with a count of 1.
        if (req.getParameter("reset") != null) {session.invalidate();}     // セッションのリセット
        // A "resetssl" parameter comes from the third button. It ends the HTTP session,
        // invalidates the TLS session through Tomcat's manager attribute, and asks the client to
        // close the connection, so the next request needs a new handshake.
        if (req.getParameter("resetssl") != null) {
            session.invalidate();                                           // Tomcat内のセッション情報のリセット
            SSLSessionManager mgr = (SSLSessionManager) req.getAttribute("javax.servlet.request.ssl_session_mgr");
            mgr.invalidateSession();                                        // このリクエスト内のSSLセッション情報をリセットする
            res.setHeader("Connection", "close");   // 接続を閉じる
        }

        // The charset is set before getWriter so the Japanese text is encoded as Windows-31J.
        res.setContentType("text/html; charset=windows-31j");
        // The no-cache header, together with the matching meta tag, makes each button press reach
        // the servlet instead of showing a cached page.
        res.setHeader("Cache-Control", "no-cache");
        PrintWriter out = res.getWriter();
        out.println("<HTML><HEAD><TITLE>");
        out.println("簡単なセッションのテスト</TITLE>");
        out.println("<META HTTP-EQUIV=\"cache-control\" CONTENT=\"no-cache\"><META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=Windows-31J\"></HEAD>");
        out.println("<BODY><H1>SSL接続上のセッションのテスト</H1><BR>");

        // The dump runs after the counter is stored, so "visitTimes" appears in the attribute list
        // while the session is live.
        this.dumpSession(req, out, context);

        out.println("<BR><BR>このセッションでの現在の訪問回数：" + visitTimes);

        out.println("<BR>" +
                        "<form method=\"get\" action=\"" + url + "\">"+
                            "<input type=\"submit\" name=\"proceed\" value=\"次へ\">"+
                            "<input type=\"submit\" name=\"reset\" value=\"セッションのリセット\">"+
                            "<input type=\"submit\" name=\"resetssl\" value=\"SSLセッションのリセット\">"+
                        "</form>");
        out.println("</BODY></HTML>");
        // The writer is flushed rather than closed, and the container finishes the response.
        out.flush();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        this.performTask(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        this.performTask(req, res);
    }

    // Prints request, tracking-mode, cookie and session details and changes no state. It uses
    // getSession(false), so it never creates a session.
    public void dumpSession(HttpServletRequest req, PrintWriter out, ServletContext context) throws java.io.IOException {
        out.append("<br>＊要求オブジェクトのなかのセッション関連情報");
        out.append("<br>getMethod: " + req.getMethod());
        out.append("<br>getPathInfo: " + escapeHtml(req.getPathInfo()));
        out.append("<br>getPathTranslated: " + escapeHtml(req.getPathTranslated()));
        out.append("<br>getProtocol: " + escapeHtml(req.getProtocol()));
        out.append("<br>getQueryString: " + escapeHtml(req.getQueryString()));
        out.append("<br>getEffectiveSessionTrackingModes:");
        Set<SessionTrackingMode> stms = context.getEffectiveSessionTrackingModes();
        // Each effective tracking mode is printed after "&nbsp ", for example "&nbsp COOKIE&nbsp
        // SSL".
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
        // getCookies returns null when the request has no cookies, and that case leaves only the
        // heading.
        if ((cookies != null) && (cookies.length > 0)) {
            for (int i = 0; i < cookies.length; i++) {
                String name = cookies[i].getName();
                String value = cookies[i].getValue();
                out.append("<br>  " + escapeHtml(name) + " : " + escapeHtml(value));
            }
        }

        HttpSession session = req.getSession(false);
        // With no current session, the session block is skipped entirely.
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
                // Values go through toString before escaping, so the Integer counter prints as
                // plain digits.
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
        // "x&y" has 3 chars and becomes "x&amp;y", which has 7.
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

    // Returns a fixed descriptive string that the container can show for this servlet.
    public String getServletInfo() {
        return "SslSessionTest, Version 1.0 by Example Dev";
    }
}
