package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * What each lifecycle cause would do to a key's material.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeyLifecycleCauseVerdictsResponse extends AbstractOpenApiModel {
}
