package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * One page of internal crypto use cases.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class PageInternalCryptoUseCaseResponse extends AbstractOpenApiModel {
}
