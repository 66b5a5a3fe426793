package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * Whether a draft exchange is valid, with the errors found.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ValidationResultResponse extends AbstractOpenApiModel {
}
