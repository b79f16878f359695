// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.modules.graphql.provider.dxm;

/**
 * Unchecked error of a GraphQL field; it becomes a GraphQL error of the query.
 */
public class DataFetchingException extends RuntimeException {

    public DataFetchingException(Throwable cause) {
        super(cause);
    }
}
