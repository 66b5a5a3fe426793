package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * An algorithm the tenant may use for keys, with its category, status and security level.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class SupportedAlgorithm extends AbstractOpenApiModel {
}
