package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * One page of the tenant's exchange contexts.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class PageExchangeContextResponse extends AbstractOpenApiModel {
}
