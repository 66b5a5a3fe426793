package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A key's rotation schedule and one page of its executions.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeyRotationExecutionsResponse extends AbstractOpenApiModel {
}
