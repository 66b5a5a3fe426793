package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A capability grant: the actor, the capabilities and keys it names, and its policy.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CapabilityGrantResponse extends AbstractOpenApiModel {
}
