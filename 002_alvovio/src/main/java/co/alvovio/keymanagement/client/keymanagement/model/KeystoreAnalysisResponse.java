package co.alvovio.keymanagement.client.keymanagement.model;

import com.google.gson.annotations.JsonAdapter;

/**
 * The entries of a keystore and whether each could be imported.
 */
@JsonAdapter(AbstractOpenApiModel.CustomTypeAdapterFactory.class)
public class KeystoreAnalysisResponse extends AbstractOpenApiModel {
}
