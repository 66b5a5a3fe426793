package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A counterparty type of the tenant's catalogue.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class CounterpartyTypeResponse extends AbstractOpenApiModel {
}
