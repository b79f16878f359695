/*
 * Adds a siteImprove field to the root Query type. Resolving it returns a fresh GqlSiteImprove,
 * whose token and liveURL fields are then resolved as subfields.
 */
package org.selveno.module.siteimproveplugin.graphql.extensions;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.module.siteimproveplugin.graphql.api.GqlSiteImprove;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public class QueryExtensions {

    @GraphQLField
    @GraphQLName("siteImprove")
    @GraphQLDescription("Return the required params for Site Improve (liveURL, token)")
    public static GqlSiteImprove getData(){
        return new GqlSiteImprove();
    }

}
