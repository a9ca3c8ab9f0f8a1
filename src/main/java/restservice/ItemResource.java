/*
 * Answers requests on the route /{encUrls}/{lang}. doInit runs before any handler: it decodes the
 * comma-separated addresses into a set and reads the language and an optional JSONP callback.
 * toJson passes these to the shared SemanticPipeline instance and returns its output as JSON,
 * while removeItem deletes from the application's item map.
 */
package restservice;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

import pipeline.SemanticPipeline;

public class ItemResource extends BaseResource {
	
	/** The underlying Item. */
	Item item;
	
	/**
	 * A set, so a repeated address such as "a,a" is processed once, and the input order is not
	 * kept.
	 */
	Set<String> urls = new HashSet<String>();
	String lang, callback;
	
	 @Override
	 protected void doInit() throws ResourceException {
	    // Comma-separated list of URL-encoded addresses taken from the URI template
	    // /{encUrls}/{lang}.
	    final String encUrls = (String) getRequest().getAttributes().get("encUrls");
	    final String qString = getRequest().getResourceRef().getQuery();
	    if (qString != null && qString.contains("callback=")){
	    	String callbackRequest = getQuery().getFirstValue("callback", "");
	    	// An empty callback value stays null, so the pipeline gets no callback.
	    	this.callback = callbackRequest.isEmpty() ? null : callbackRequest;
	    	
	    }
	    
	    
	    // The list is split before decoding, so an encoded comma (%2C) stays inside one address.
	    final String[] encUrlList = encUrls.split(",");
	    for (String encUrl : encUrlList) {

			try {
				final String u = URLDecoder.decode(encUrl, "UTF-8");
				this.urls.add(u);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	    this.lang = (String) getRequest().getAttributes().get("lang");
	 }
	
	@Delete
	public void removeItem() {
        if (item != null) {
            getItems().remove(item.getName());
        }
        // 204 is returned even when nothing was removed.
        setStatus(Status.SUCCESS_NO_CONTENT);
    }
	
	@Get
	public Representation toJson() {
		
		SemanticPipeline pipe = SemanticPipeline.getInstance();
		String out = pipe.run(this.urls,this.lang,this.callback);

        Representation representation = new StringRepresentation(out,MediaType.APPLICATION_JSON);

        return representation;
    }
}
