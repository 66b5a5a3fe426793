package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * Whether a key may rotate now, and why not.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class RotationAdmissibilityResponse extends AbstractOpenApiModel {
}
