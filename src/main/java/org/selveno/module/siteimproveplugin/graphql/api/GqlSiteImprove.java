/*
 * Exposes two GraphQL fields, token and liveURL, which hand their work to the SITokenService and
 * SIUrlService OSGi services. Both services are looked up when an instance is built. A
 * RepositoryException from the token lookup, and any exception from the URL lookup, is rethrown as
 * DataFetchingException, so GraphQL reports it as a field error. For liveURL, the servlet request
 * and response are taken from the GraphQL context and unwrapped by one layer before being passed
 * to the URL service.
 */
package org.selveno.module.siteimproveplugin.graphql.api;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.schema.DataFetchingEnvironment;
import graphql.servlet.GraphQLContext;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.LocaleUtils;
import org.selveno.module.siteimproveplugin.services.SITokenService;
import org.selveno.module.siteimproveplugin.services.SIUrlService;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.osgi.BundleUtils;

public class GqlSiteImprove {
    private SITokenService tokenService;
    private SIUrlService urlService;

    /**
     * Both services are fetched in the constructor, and QueryExtensions builds a new instance for
     * every resolution of the siteImprove field, so these lookups repeat on each query.
     */
    public GqlSiteImprove() {
        tokenService = BundleUtils.getOsgiService(SITokenService.class,null);
        urlService = BundleUtils.getOsgiService(SIUrlService.class,null);
    }


    @GraphQLField
    @GraphQLName("token")
    @GraphQLDescription("Return JCR saved token or a new one from Site Improve")
    public String getToken(@GraphQLName("siteKey") @GraphQLDescription("The current site node key") String siteKey){
        try{
            return tokenService.getToken(siteKey);
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("liveURL")
    @GraphQLDescription("Return live URL")
    public String getLiveURL(@GraphQLName("pagePath") @GraphQLDescription("The current page path") String pagePath,
                             @GraphQLName("locale") @GraphQLDescription("Page locale") String locale,
                             DataFetchingEnvironment environment)
    {
        GraphQLContext graphQLContext = environment.getContext();
        // Optional.get throws NoSuchElementException if the GraphQL context carries no servlet
        // request or response, so this field only works when the query arrives over HTTP.
        HttpServletRequest request = graphQLContext.getRequest().get();
        HttpServletResponse response = graphQLContext.getResponse().get();
        //unwrap one level of request and response wrappers
        if(request instanceof HttpServletRequestWrapper){
            request = (HttpServletRequest)((HttpServletRequestWrapper)request).getRequest();
        }
        if(response instanceof HttpServletResponseWrapper){
            response = (HttpServletResponse)((HttpServletResponseWrapper)response).getResponse();
        }
        try{
            // LocaleUtils.toLocale parses strings such as en_US into a Locale and returns null for
            // a null string. A malformed string throws IllegalArgumentException, which the catch
            // below turns into a DataFetchingException.
            return urlService.getLiveURL(pagePath,LocaleUtils.toLocale(locale),request,response);
        } catch (Exception e) {
            throw new DataFetchingException(e);
        }
    }
}
