package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * An exchange with its endpoints, status and version.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ExchangeDetailResponse extends AbstractOpenApiModel {
}
