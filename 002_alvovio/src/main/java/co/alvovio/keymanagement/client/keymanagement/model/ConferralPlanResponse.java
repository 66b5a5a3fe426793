package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * What a capability grant would confer, and the grants it would conflict with.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ConferralPlanResponse extends AbstractOpenApiModel {
}
