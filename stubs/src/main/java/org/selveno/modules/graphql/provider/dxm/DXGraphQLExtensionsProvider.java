// Stand-in for the Selveno CMS API: not the real CMS.
package org.selveno.modules.graphql.provider.dxm;

import java.util.Collection;

/**
 * OSGi service of a module that adds types or fields to the GraphQL schema.
 */
public interface DXGraphQLExtensionsProvider {

    /**
     * @return the classes annotated with GraphQLTypeExtension that the host adds to the schema
     */
    Collection<Class<?>> getExtensions();
}
