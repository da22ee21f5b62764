import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.SessionTrackingMode;
import javax.servlet.annotation.WebListener;

@WebListener  // associate this listener with the security tutorial application
public class ServletContextInitializer implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}

	/**
	 * Runs once at deployment, before any request is served. setSessionTrackingModes is only
	 * accepted while the context is being initialized, so this call cannot move into a servlet.
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		// Set effective session tracking mode to SSL for this application.
		// By preventing sending Session IDs in URLs or Cookies, makes
		// the application more secure.
		
		Set<SessionTrackingMode> stms;
		
		// Get a value of the ServletContext object of this application
		// that is associated with this application as default.
		ServletContext cxt = servletContextEvent.getServletContext();
		
		// Display DefaultSessionTrackingModes
		stms = cxt.getDefaultSessionTrackingModes();
		System.out.print("DefaultSessionTrackingMode for the security application : ");
		for (SessionTrackingMode c: stms) {
			System.out.print(c + ", ");
		}
		System.out.println();
		
		// Set effective session tracking mode to SSL for this application.
		stms = new HashSet<SessionTrackingMode> ();
		// SSL must stay the only mode in this set, because combining SSL with COOKIE or URL makes
		// setSessionTrackingModes throw IllegalArgumentException.
		stms.add(SessionTrackingMode.SSL);
		cxt.setSessionTrackingModes(stms);
		
		// Display EffectiveSessionTrackingModes
		System.out.print("EffectiveSessionTrackingMode for the security application : ");
		for (SessionTrackingMode c: stms) {
			System.out.print(c + ", ");
		}
		System.out.println();
	}

}
