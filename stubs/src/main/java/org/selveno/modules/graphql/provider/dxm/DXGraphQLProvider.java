// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.modules.graphql.provider.dxm;

import graphql.annotations.annotationTypes.GraphQLName;

/**
 * GraphQL provider of the CMS; holds the root types that modules extend.
 */
public class DXGraphQLProvider {

    /**
     * Root query type; its fields come from the modules' extensions.
     */
    @GraphQLName("Query")
    public static class Query {
    }
}
