package restservice;

import java.util.concurrent.ConcurrentMap;

import org.restlet.resource.ServerResource;

public abstract class BaseResource extends ServerResource {
	
	/** 
	  * Returns the map of items handled by the application.
	  */
	protected ConcurrentMap<String, Item> getItems() {
		// The cast means this resource works only when attached to a SindiceApplication.
		return ((SindiceApplication) getApplication()).getItems();
	}
}
