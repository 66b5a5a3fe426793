/*
 * Declares read-only access to keys and the server's algorithm catalogue: paged or complete key
 * listings under the same KeyFilters, metadata for one kid, and algorithms either unfiltered or
 * narrowed by an AlgorithmFilter.
 */
package co.alvovio.ankasecure.sdk.internal.service;

import co.alvovio.ankasecure.sdk.exception.AnkaSecureSdkException;
import co.alvovio.ankasecure.sdk.model.AlgorithmFilter;
import co.alvovio.ankasecure.sdk.model.AlgorithmInfo;
import co.alvovio.ankasecure.sdk.model.KeyFilters;
import co.alvovio.ankasecure.sdk.model.KeyMetadata;
import co.alvovio.ankasecure.sdk.model.KeyPage;

import java.util.List;

/**
 * Read-only key listing, key metadata and the server's algorithm catalogue.
 */
public interface KeyManagementService {

    /**
     * The page and size select one slice, while listAllKeys returns every match as a list.
     */
    KeyPage listKeys(KeyFilters filters, int page, int size) throws AnkaSecureSdkException;

    List<KeyMetadata> listAllKeys(KeyFilters filters) throws AnkaSecureSdkException;

    KeyMetadata getKeyMetadata(String kid) throws AnkaSecureSdkException;

    List<AlgorithmInfo> getSupportedAlgorithms() throws AnkaSecureSdkException;

    List<AlgorithmInfo> getSupportedAlgorithms(AlgorithmFilter filter) throws AnkaSecureSdkException;
}
