/*
 * A DSS CommonsDataLoader that replaces spaces in URLs with %20 before fetching, both for a single
 * URL and for a list of URLs. All other behaviour is inherited.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.client.http.DataLoader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlFixDataLoader extends CommonsDataLoader {

	private static final long serialVersionUID = 1669833905792005173L;

	private static final Logger logger = LoggerFactory.getLogger(UrlFixDataLoader.class);
	
	@Override
	public byte[] get(final String urlString) {
		// Only spaces are replaced, and only when present; null and other characters are passed on
		// unchanged.
		if ((urlString!=null)&&(urlString.indexOf(' ')>-1)) {
			// replace spaces in url
			String newUrl = urlString.replace(" ", "%20");
			logger.info("Fixed url with spaces from [{}] to [{}]", urlString, newUrl);

			return super.get(newUrl);
		}else {
			return super.get(urlString);
		}
		
	}


	@Override
	public DataLoader.DataAndUrl get(List<String> urlStrings) {
		// fix urls with spaces
		for (int i=0;i<urlStrings.size();i++) {
			String nextUrl = urlStrings.get(i);
			if ((nextUrl!=null)&&(nextUrl.indexOf(' ')>-1)) {
				// replace spaces in url
				String newUrl = nextUrl.replace(" ", "%20");
				logger.info("Fixed url with spaces from [{}] to [{}]", nextUrl, newUrl);
				// The caller's list is updated in place, so it holds the fixed URLs after the
				// call.
				urlStrings.set(i, newUrl);
			}
		}
		
		return super.get(urlStrings);
	}
	
}
