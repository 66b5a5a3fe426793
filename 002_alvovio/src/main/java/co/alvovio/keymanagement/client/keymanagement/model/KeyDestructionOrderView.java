package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * A destruction order of a key or one of its versions: what was approved, when it is due, and its outcome.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeyDestructionOrderView extends AbstractOpenApiModel {
}
