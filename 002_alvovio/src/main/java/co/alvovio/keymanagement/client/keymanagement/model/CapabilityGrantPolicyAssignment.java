package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A constraint policy version a capability grant was pinned to, and when.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CapabilityGrantPolicyAssignment extends AbstractOpenApiModel {
}
