package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * The constraint policy version in force for a capability grant at an instant.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CapabilityGrantEffectiveRestrictions extends AbstractOpenApiModel {
}
