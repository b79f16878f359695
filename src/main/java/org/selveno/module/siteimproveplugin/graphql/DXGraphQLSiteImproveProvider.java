/*
 * Registers the QueryExtensions class as an OSGi component that starts immediately. Its static
 * siteImprove query field then becomes part of the GraphQL schema served by the platform.
 */
package org.selveno.module.siteimproveplugin.graphql;

import java.util.Arrays;
import java.util.Collection;

import org.selveno.module.siteimproveplugin.graphql.extensions.QueryExtensions;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLExtensionsProvider;
import org.osgi.service.component.annotations.Component;

/**
 * GraphQL API provider.
 */
@Component(service = DXGraphQLExtensionsProvider.class, immediate = true)
public class DXGraphQLSiteImproveProvider implements DXGraphQLExtensionsProvider {

    @Override
    public Collection<Class<?>> getExtensions() {
        return Arrays.asList(QueryExtensions.class);
    }

}
