package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * One page of the tenant's applications.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class PageApplicationResponse extends AbstractOpenApiModel {
}
