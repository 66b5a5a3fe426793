package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * The keystore entries imported, and those skipped with the reason.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeystoreImportResponse extends AbstractOpenApiModel {
}
