package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A quorum request: the held operation, its target, and the approvals it has and needs.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class QuorumRequestResponse extends AbstractOpenApiModel {
}
