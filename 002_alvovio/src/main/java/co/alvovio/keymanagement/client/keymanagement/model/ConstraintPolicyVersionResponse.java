package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * One version of a constraint policy, with its live grant count.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ConstraintPolicyVersionResponse extends AbstractOpenApiModel {
}
