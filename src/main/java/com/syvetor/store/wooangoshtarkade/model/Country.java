/*
 * Holds one country record read from JSON by Jackson, ignoring unknown keys. Every field is a
 * String, including sequence, zip_required, status and tax, so the values are kept exactly as sent
 * and are never parsed into numbers or flags. The class is Serializable, so a Country can travel
 * through Java serialization, for example when passed between Android components.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Country implements Serializable {

    /**
     * The fields have package access, so other classes in this package can read them directly
     * without the getters.
     */
    @JsonProperty("id")
    String mId;
    @JsonProperty("sequence")
    String mSequence;
    @JsonProperty("name")
    String mName;
    @JsonProperty("iso_code_2")
    String mIsoCode2;
    @JsonProperty("iso_code_3")
    String mIsoCode3;
    /**
     * Stored as text, not as a boolean, so callers must compare the string themselves; a missing
     * key leaves it null.
     */
    @JsonProperty("zip_required")
    String mZipRequired;
    @JsonProperty("status")
    String mStatus;

    /**
     * Kept as raw text; any numeric use of the tax value has to parse it first.
     */
    @JsonProperty("tax")
    String mTax;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getSequence() {
        return mSequence;
    }

    public void setSequence(String sequence) {
        this.mSequence = sequence;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getIsoCode2() {
        return mIsoCode2;
    }

    public void setIsoCode2(String isoCode2) {
        this.mIsoCode2 = isoCode2;
    }

    public String getIsoCode3() {
        return mIsoCode3;
    }

    public void setIsoCode3(String isoCode3) {
        this.mIsoCode3 = isoCode3;
    }

    public String getZipRequired() {
        return mZipRequired;
    }

    public void setZipRequired(String zipRequired) {
        this.mZipRequired = zipRequired;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getTax() {
        return mTax;
    }

    public void setTax(String tax) {
        this.mTax = tax;
    }
}
