package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * The fields that differ between two versions of one constraint policy.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class ConstraintPolicyVersionComparison extends AbstractOpenApiModel {
}
