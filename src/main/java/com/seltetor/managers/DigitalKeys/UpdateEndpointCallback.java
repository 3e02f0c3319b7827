/*
 * Adds revoke status success to the transaction callbacks for endpoint updates.
 */
package com.seltetor.managers.DigitalKeys;

import com.seltetor.models.DigitalKeys.KeyRevokeStatus;

public interface UpdateEndpointCallback extends DigitalKeysCallback {

    public void handleUpdateEndpointSuccess(KeyRevokeStatus keyRevokeStatus);
}
