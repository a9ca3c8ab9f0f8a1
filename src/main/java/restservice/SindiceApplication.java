package restservice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Application;
import org.restlet.Component;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;
import org.restlet.routing.Template;
import org.restlet.routing.TemplateRoute;

public class SindiceApplication extends Application {
	
	/**
	 * Concurrent map because resources serving parallel requests share this one instance.
	 */
	private final ConcurrentMap<String, Item> items;

	public SindiceApplication() {
		this.items = new ConcurrentHashMap<String, Item>();
	}
	
	 @Override
	    public synchronized Restlet createInboundRoot() {
	        Router router = new Router(getContext());
	        // The query string is left out of route matching, so a trailing ?callback=... still
	        // matches.
	        router.setDefaultMatchingQuery(false);

	        // lang covers one path segment, and starts-with matching lets longer paths such as
	        // /a/en/x reach ItemResource too.
	        TemplateRoute r1 = router.attach("/{encUrls}/{lang}", ItemResource.class);
	        
	        // prefix ("starts with") matching
	        r1.getTemplate().setMatchingMode(Template.MODE_STARTS_WITH);
	       
	        
	        return router;
	    }
	 
	
	 /**
     * Returns the map of items handled by this application.
     * 
     * @return The map of items handled by this application.
     */
    public ConcurrentMap<String, Item> getItems() {
        return this.items;
    }

	/**
	 * Starts the service over HTTP on the port given as first argument (8182 when none).
	 */
	public static void main(String[] args) throws Exception {
		Component component = new Component();
		// A non-numeric first argument throws NumberFormatException and the server never starts.
		component.getServers().add(Protocol.HTTP, args.length > 0 ? Integer.parseInt(args[0]) : 8182);
		component.getDefaultHost().attach(new SindiceApplication());
		component.start();
	}
}
