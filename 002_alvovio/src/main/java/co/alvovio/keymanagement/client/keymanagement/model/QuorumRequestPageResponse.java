package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * One page of the tenant's quorum requests.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class QuorumRequestPageResponse extends AbstractOpenApiModel {
}
