/*
 * Single-method callback that is handed a TransferUnit to react to.
 */
package com.allaza.quabefen.data;

import quabefen.allaza.at.quabefen.db.TransferUnit;

public interface TransferUnitChangeListener {

    void onTransferUnitChanged(TransferUnit unit);
}
