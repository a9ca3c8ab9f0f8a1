package pipeline;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RDFLanguages;

import utils.NetworkManager;

/**
 * Dereferences addresses as Linked Data and answers their triples,
 * with the literals of one language, as RDF/JSON.
 */
public class SemanticPipeline {

	/** The RDF content types asked for when an address is dereferenced. */
	public final static String RDF_ACCEPT = "text/turtle, application/rdf+xml, application/n-triples, application/ld+json";

	private static SemanticPipeline instance = null;

	/**
	 * Returns the shared pipeline. If it does not exist yet, it is created.
	 * 
	 * @return The shared pipeline
	 */
	public static synchronized SemanticPipeline getInstance() {
		if (instance == null) {
			instance = new SemanticPipeline();
		}
		return instance;
	}

	/**
	 * Reads the triples of the given addresses and keeps the literals
	 * that have no language tag or the given one.
	 * 
	 * @param urls
	 *            The addresses to dereference; one that cannot be read or parsed is skipped
	 * @param lang
	 *            The language of the tagged literals to keep
	 * @param callback
	 *            The JSONP function that wraps the answer, or null
	 * @return The kept triples as RDF/JSON, wrapped in the callback if given
	 */
	public String run(Set<String> urls, String lang, String callback) {
		Model model = ModelFactory.createDefaultModel();
		for (String u : urls) {
			try {
				URLConnection conn = NetworkManager.getDefault().getURLconnection(new URL(u), 8000);
				conn.setRequestProperty("Accept", RDF_ACCEPT);
				try (InputStream in = conn.getInputStream()) {
					// The syntax is taken from the content type, else Jena takes it from the address
					String type = conn.getContentType();
					// Parameters are cut off, so "text/turtle; charset=utf-8" maps to Turtle; a
					// missing or unknown type gives a null syntax.
					Lang syntax = RDFLanguages.contentTypeToLang(type == null ? null : type.split(";")[0]);
					// Each document is parsed into its own model and merged only after a full
					// parse, so one that fails midway adds no triples.
					Model read = ModelFactory.createDefaultModel();
					RDFDataMgr.read(read, in, u, syntax);
					model.add(read);
				}
			} catch (Exception e) {
				// Any failure skips only this address; the others are still read.
				e.printStackTrace();
			}
		}
		// The matches are copied into a list before removal, so the model is not changed while it
		// is iterated.
		model.remove(model.listStatements().filterKeep(s -> {
			RDFNode o = s.getObject();
			// Non-literals, untagged literals and tags equal to lang ignoring case stay, so "EN"
			// is kept for "en".
			return o.isLiteral() && !o.asLiteral().getLanguage().isEmpty()
					&& !o.asLiteral().getLanguage().equalsIgnoreCase(lang);
		}).toList());
		StringWriter out = new StringWriter();
		RDFDataMgr.write(out, model, Lang.RDFJSON);
		return callback == null ? out.toString() : callback + "(" + out + ")";
	}
}
