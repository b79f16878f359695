// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.services.notification;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Scanner;

/**
 * HTTP client of the CMS.
 */
public class HttpClientService {

    /**
     * @return the body of the answer to a GET of the URL
     */
    public String executeGet(String url) {
        try (InputStream body = new URL(url).openStream()) {
            return new Scanner(body, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
