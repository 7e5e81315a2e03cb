/*
 * Holds one NFC record as a LitePal row: a key id plus that key's device key serial and first key
 * strings. DBManager.nfcEnable clears the table and then saves a new row, and getCurrentNfcData
 * reads back the last row, so normally only one row exists.
 */
package com.torriza.comanloqapilib.model.db;

import org.litepal.crud.DataSupport;

public class NfcDataTable extends DataSupport{
    private int keyId;
    private String mDeviceKeySr,mFirstKey;

    /**
     * LitePal creates rows read from the table through this no-argument constructor.
     */
    public NfcDataTable() {

    }

    /**
     * Takes deviceKeySr before firstKey, the reverse of the order in nfcEnable's parameters.
     */
    public NfcDataTable(int keyId, String mDeviceKeySr, String mFirstKey) {
        this.keyId = keyId;
        this.mDeviceKeySr = mDeviceKeySr;
        this.mFirstKey = mFirstKey;
    }

    public int getKeyId() {
        return keyId;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public String getmDeviceKeySr() {
        return mDeviceKeySr;
    }

    public void setmDeviceKeySr(String mDeviceKeySr) {
        this.mDeviceKeySr = mDeviceKeySr;
    }

    public String getmFirstKey() {
        return mFirstKey;
    }

    public void setmFirstKey(String mFirstKey) {
        this.mFirstKey = mFirstKey;
    }

    @Override
    public String toString() {
        return "NfcDataTable{" +
                "keyId=" + keyId +
                ", mDeviceKeySr='" + mDeviceKeySr + '\'' +
                ", mFirstKey='" + mFirstKey + '\'' +
                '}';
    }
}
