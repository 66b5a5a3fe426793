package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A key of the tenant with its metadata, status and current version.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class AdminKeyResponse extends AbstractOpenApiModel {
}
